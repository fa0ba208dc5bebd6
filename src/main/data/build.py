#!/usr/bin/env python3
"""Writes every binary file of src/main/resources from the text tables in this folder.

Run from anywhere:  python3 src/main/data/build.py
Inputs (all in this folder): db.txt, sprites.txt, fonts.txt, sounds.txt, strings.txt.
Plain text files (*.txt settings) live directly in src/main/resources and are not generated.
Python 3 standard library only. All multi-byte numbers are big-endian.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', 'resources'))
LIMIT = 32000  # the game reads /dbmeta, /db, /fnt and the .txt files with one read into 32,000 bytes


def lines(name):
    """Yields the non-empty, non-comment lines of a data file, split on whitespace."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for raw in f:
            line = raw.split('#', 1)[0].strip()
            if line:
                yield line.split()


def write(name, data, limit=None):
    if limit is not None and len(data) > limit:
        raise SystemExit('%s is %d bytes, more than %d' % (name, len(data), limit))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-26s %6d bytes' % (name, len(data)))


def put(size, value):
    """One field value of 0..4 bytes, big-endian, two's complement."""
    value &= (1 << (8 * size)) - 1 if size else 0
    return value.to_bytes(size, 'big')


# ---------------------------------------------------------------- database (/dbmeta, /db, /dbgame)

def build_db():
    tables = []
    cur = None
    for tok in lines('db.txt'):
        if tok[0] == 'table':
            opts = dict(t.split('=', 1) for t in tok[3:])
            sizes = [int(s) for s in opts['sizes'].split(',')] if opts.get('sizes') else []
            cur = {'id': int(tok[1]), 'rows': int(opts['rows']), 'sizes': sizes,
                   'cond': int(opts.get('cond', '0')), 'cols': None, 'data': {}, 'last': -1}
            cur['cols'] = [(f, 0, 8 * s) for f, s in enumerate(sizes)]
            tables.append(cur)
        elif tok[0] == 'cols':
            cols = []
            for spec in tok[1:]:
                p = [int(x) for x in spec.split('.')]
                cols.append((p[0], 0, 8 * cur['sizes'][p[0]]) if len(p) == 1 else tuple(p))
            cur['cols'] = cols
        elif tok[0] == 'end':
            cur = None
        else:
            if tok[0] == '+':
                first = last = cur['last'] + 1
            elif '-' in tok[0][1:]:
                a, b = tok[0].split('-')
                first, last = int(a), int(b)
            else:
                first = last = int(tok[0])
            vals = [int(v, 0) for v in tok[1:]]
            if len(vals) != len(cur['cols']):
                raise SystemExit('table %d row %s: %d values, %d columns'
                                 % (cur['id'], tok[0], len(vals), len(cur['cols'])))
            for r in range(first, last + 1):
                if r >= cur['rows']:
                    raise SystemExit('table %d: row %d >= rows' % (cur['id'], r))
                fields = cur['data'].setdefault(r, [0] * len(cur['sizes']))
                for (f, shift, bits), v in zip(cur['cols'], vals):
                    mask = ((1 << bits) - 1) << shift
                    fields[f] = (fields[f] & ~mask) | ((v << shift) & mask)
            cur['last'] = last
    tables.sort(key=lambda t: t['id'])
    if [t['id'] for t in tables] != list(range(len(tables))):
        raise SystemExit('db.txt must define tables 0..N-1')
    meta = bytearray(b'\0\0\0') + bytes([len(tables), 0])
    db = bytearray(4)
    for t in tables:
        meta += bytes([len(t['sizes'])] + t['sizes']) + struct.pack('>H', t['rows'])
        body = bytearray()
        for f, s in enumerate(t['sizes']):  # column-major: all rows of field 0, then field 1...
            for r in range(t['rows']):
                body += put(s, t['data'].get(r, [0] * len(t['sizes']))[f])
        db += struct.pack('>H', len(body)) + body
    meta += bytes(t['cond'] & 255 for t in tables)
    write('dbmeta', bytes(meta), LIMIT)
    write('db', bytes(db), LIMIT)
    write('dbgame', bytes(4), LIMIT)  # no game records (G = 0); never opened


# ---------------------------------------------------------------- tiny PNG and MIDI writers

def png(w, h, rgb):
    """Indexed-colour PNG of one colour; PLTE is the second chunk (what the palette code expects).
    rgb None gives a blank image: the colour is black and tRNS makes it fully transparent."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes((w + 7) // 8) for _ in range(h))  # filter 0, 1-bit pixels = 0
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb or bytes(3))) + (b'' if rgb else chunk(b'tRNS', b'\0'))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(note, ticks):
    """Format-0 Standard MIDI File: one note of `ticks` (96 per quarter at 120 bpm)."""
    def vlq(n):
        out = [n & 127]
        while n > 127:
            n >>= 7
            out.insert(0, 128 | (n & 127))
        return bytes(out)
    track = (b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\xc0\x00' + b'\0\x90' + bytes([note, 80])
             + vlq(ticks) + b'\x80' + bytes([note, 0]) + b'\0\xff\x2f\x00')
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------- sprites (/outfits, /images)

def build_sprites():
    sprites = {}
    for tok in lines('sprites.txt'):
        a, _, b = tok[0].partition('-')
        w, h, anchor = int(tok[1]), int(tok[2]), int(tok[3])
        rgb = None if tok[4] == 'none' else bytes.fromhex(tok[4])
        for i in range(int(a), int(b or a) + 1):
            sprites[i] = (w, h, anchor, rgb)
    count = max(sprites) + 1
    if count > 151:
        raise SystemExit('at most 151 sprites')
    images = []  # one image per distinct (w, h, colour)
    out = bytearray()
    for i in range(count):
        w, h, anchor, rgb = sprites.get(i, (1, 1, 20, b'\x80\x80\x80'))
        key = (w, h, rgb)
        if key not in images:
            images.append(key)
        # header: palette 0x7FFF (none), anchor, step 1, origin 0,0, box w,h; 0 frames; 1 image
        out += struct.pack('>HBBbbBBBHH', 0x7FFF, anchor, 1, 0, 0, min(w, 255), min(h, 255), 0, 1,
                           images.index(key))
    head = bytearray(3) + struct.pack('>H', len(images))
    for n in range(len(images)):
        head += struct.pack('>BH', 0, n)  # each image its own frame key, so its own block
    outfits = head + struct.pack('>H', count) + b'\0' + out + struct.pack('>H', 0)  # no palettes
    write('outfits', bytes(outfits))
    pool = bytearray(5)
    for w, h, rgb in images:
        data = png(w, h, rgb)
        pool += struct.pack('>H', len(data)) + data
    write('images', bytes(pool))


# ---------------------------------------------------------------- fonts (/fnt)

def build_fonts():
    fonts = list(lines('fonts.txt'))
    if len(fonts) != 7:
        raise SystemExit('fonts.txt must list exactly 7 fonts')
    out = bytearray(3) + b'\0' + bytes([7])  # no glyph maps, 7 fonts
    for tok in sorted(fonts, key=lambda t: int(t[0])):
        face, style, size, sp, dy = (int(x) for x in (tok[1], tok[2], tok[3], tok[5], tok[6]))
        rec = bytes([0, face | style | size]) + bytes.fromhex(tok[4]) + put(1, sp) + put(1, dy)
        out += b'\0\0' + struct.pack('>h', len(rec)) + rec
    write('fnt', bytes(out), LIMIT)


# ---------------------------------------------------------------- sounds (/audio)

def build_sounds():
    slots = {}
    for tok in lines('sounds.txt'):
        a, _, b = tok[0].partition('-')
        for i in range(int(a), int(b or a) + 1):
            slots[i] = [int(x) for x in tok[1:]]
    count = max(slots) + 1
    if count > 54:
        raise SystemExit('at most 54 sound slots')
    out = bytearray(3) + bytes([count])
    for i in range(count):
        if i not in slots:
            out += b'\0'
            continue
        loop, prio, group, dur, note, ticks = slots[i]
        data = midi(note, ticks)
        out += bytes([1, loop, prio, group, dur, 0, 255]) + struct.pack('>i', len(data)) + data
    write('audio', bytes(out))


# ---------------------------------------------------------------- strings (/prisen, /prisde)

def build_strings():
    text = {'en': {}, 'de': {}}
    with open(os.path.join(HERE, 'strings.txt'), encoding='utf-8') as f:
        for raw in f:
            if not raw.strip() or raw.startswith('#'):
                continue
            parts = raw.rstrip('\n').split('\t')
            if len(parts) != 3:
                raise SystemExit('strings.txt: need id<TAB>English<TAB>German: %r' % raw)
            i = int(parts[0])
            text['en'][i], text['de'][i] = parts[1], parts[2]
    for lang, table in text.items():
        missing = [i for i in range(421) if i not in table]
        if missing:
            raise SystemExit('strings.txt: %s lacks ids %s' % (lang, missing[:10]))
        out = bytearray(3) + struct.pack('>H', 421)
        for i in range(421):
            s = table[i].replace('\\n', '\n')
            # Java modified UTF-8 (what readUTF expects); these texts have no NUL or non-BMP chars
            body = s.encode('utf-8')
            out += struct.pack('>HHH', i, 2 + len(body), len(body)) + body
        write('pris' + lang, bytes(out), LIMIT)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    build_db()
    build_sprites()
    build_fonts()
    build_sounds()
    build_strings()
    # The catalogue pages fit between the carousel's arrows (x 36..141).
    for name, (w, h, rgb) in {'splash-thq.png': (176, 220, b'\x00\x00\x00'),
                              'splash-uni.png': (176, 220, b'\x20\x20\x20'),
                              'gmg-ad.png': (176, 200, b'\x30\x30\x60'),
                              'gmg-page-1.png': (105, 180, b'\x30\x50\x30'),
                              'gmg-page-2.png': (105, 180, b'\x50\x30\x30')}.items():
        write(name, png(w, h, rgb))
