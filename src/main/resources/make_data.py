#!/usr/bin/env python3
# Generates every game resource: src/main/resources/res/<id> (no extension) and
# src/main/resources/moregames/default.txt. Layouts follow the design contract and the readers
# (CollisionMap.loadLevel, SceneLoader.load, SpriteTableLoader, MenuItem.loadSheet,
# MoreGamesLoader, Enemy2.restore). All art is blank placeholder art: every PNG is one plain
# opaque colour, the M3G files are stand-in text files, every sound is one short MIDI note.
# Standard library only. Run: python3 make_data.py        (writes the files)
#                             python3 make_data.py --check (writes, then parses them back)
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, 'res')


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def write(rid, data):
    if isinstance(data, str):
        data = data.encode('ascii')
    with open(os.path.join(RES, str(rid)), 'wb') as f:
        f.write(data)


def png(w, h, rgb):
    def chunk(kind, body):
        return be('I', len(body)) + kind + body + be('I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\0' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# ---- 1. text table (res 202) ----
TEXTS = {
    3: 'Back', 6: 'Select', 7: 'Exit', 9: 'Yes', 10: 'No',
    17: 'Exit', 24: 'Play', 29: 'Help', 30: 'About', 31: 'More games', 32: 'Sound off',
    33: 'Enable sound?', 34: 'Continue?', 35: 'Quit the game?',
    44: 'A placeholder build', 45: 'For testing only',
    55: 'Main menu',
    65: 'Mission', 67: 'Goal: ', 68: 'Page', 69: 'Select mission', 70: 'Loading',
    71: 'Clear the camp', 72: 'Outpost', 73: 'Destroy radio', 74: 'Radio Post',
    77: 'Kills ', 78: 'Score ',
    80: ('Move with the arrow keys or 2, 4, 6 and 8. Fire with 5 or the centre key. '
         'Use the other number keys to change weapons. Stay behind cover, watch your '
         'health and reach the goal of each mission.'),
    83: ('Operation One: two short missions. This is a placeholder build: all art is '
         'blank and all sounds are single notes. Version 1.0.'),
    86: 'Mission complete', 87: 'Mission failed', 88: 'Paused',
}
GLYPHS = set('0123456789 !"#%&\'()*+,-./:;<=>?@'
             'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz')


def text_table():
    return ('\n'.join(TEXTS.get(k, '') for k in range(91)) + '\n').encode('utf-8')


# ---- 2. fonts (12,14,16,18), HUD sheet (20) and their images ----
FONTS = [(12, 0, 13, 6, 9, 0xFFFFFF), (14, 1, 15, 6, 9, 0x404040),
         (16, 2, 17, 6, 9, 0xE0E0E0), (18, 3, 19, 5, 8, 0xC8C8C8)]


def sheet(image_index, height, frame_w, columns):
    return be('hhhbhhh', image_index, 0, height, 0, 0, frame_w, columns)


# ---- 3. 2-D animations: res 100 + animId, image res 150 + animId ----
PALETTE = [0x000000, 0x202020, 0x404040, 0x606060,
           0xC0C0C0,   # 4 panel border
           0x808080, 0xA0A0A0,
           0x2060A0,   # 7 selected row fill
           0x303840,   # 8 row fill
           0xFFFFFF,   # 9 selected border
           0x708090]   # 10 row border


def strip(n, w, h, ox, oy, ms):
    """n frames of w x h side by side in one image."""
    return [(i * w, 0, w, h, ox, oy, ms, []) for i in range(n)]


# animId: (image colour or None, image w, image h, frames, palette)
ANIMS = {
    41: (0x304030, 176, 80, strip(1, 176, 80, 88, 40, 1000), []),
    4: (0x303040, 176, 80, strip(1, 176, 80, 88, 40, 1000), []),
    1: (0xC0C0C0, 16, 10, strip(2, 8, 10, 4, 5, 200), []),
    2: (0xC0C0C0, 16, 10, strip(2, 8, 10, 4, 5, 200), []),
    3: (0x101818, 240, 320, strip(1, 240, 320, 120, 160, 1000), []),
    13: (0x283038, 240, 20, strip(1, 240, 20, 120, 0, 1000), PALETTE),
    11: (0x283038, 240, 18, strip(1, 240, 18, 120, 0, 1000), []),
    10: (0x405030, 640, 240, [(i * 320, 0, 320, 240, 0, 0, 1000, [(80, 90), (230, 160)])
                              for i in range(2)], []),
    43: (0xFFC040, 64, 16, strip(4, 16, 16, 8, 8, 120), []),
}
ACTOR_ANIMS = {20: [400, 400], 21: [200, 300, 400], 22: [200, 200, 200, 200],
               23: [600, 300], 24: [500, 250, 250]}
for a, durations in ACTOR_ANIMS.items():
    ANIMS[a] = (None, 0, 0, [(0, 0, 16, 16, 8, 8, d, []) for d in durations], [])


def anim_file(aid, image, frames, palette):
    out = be('hhh', aid, 150 + aid if image is not None else -1, len(frames))
    for (sx, sy, w, h, ox, oy, ms, pts) in frames:
        out += be('hhhhhhhh', sx, sy, w, h, ox, oy, ms, len(pts))
        for (px, py) in pts:
            out += be('hh', px, py)
    out += be('h', len(palette))
    for c in palette:
        out += be('i', c)
    return out


# ---- 4. sounds (50..57): SMF format 0, one note of about 150 ms ----
def midi(n):
    # 96 ticks per quarter at 500000 us per quarter: 29 ticks = 151 ms
    track = (b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, (n * 8) & 127])
             + bytes([0, 0x90, 60 + 2 * n, 100]) + bytes([29, 0x80, 60 + 2 * n, 0])
             + b'\x00\xff\x2f\x00')
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track


# ---- 6. sprite table (res 60) ----
def body_len(k):
    if k in (1, 2):
        return 300
    if k in (3, 4):
        return 500
    if k in (5, 6, 21, 23):
        return 900
    if k in (7, 19, 22, 31):
        return 700
    return 600  # looping sets and the rest


BODY_STRIDE = 920  # 35 x 1000 would pass the s16 limit; 34 * 920 + 900 = 32180


def sprite_table():
    sprites = []
    body = [(k * BODY_STRIDE, k * BODY_STRIDE + body_len(k), []) for k in range(35)]
    sprites += [body, body]                                     # 0 body, 1 head
    for s in range(2, 11):
        if s in (5, 6, 9, 10):
            sprites.append([(0, 1000, [])])                     # global clocks
        else:
            seqs = [(k * 1000, k * 1000 + 800, []) for k in range(3)]
            if s == 7:  # markers are absolute times: 200..500 ms into sequence 1
                seqs[1] = (1000, 1800, [(1200, 1500)])
            sprites.append(seqs)
    out = be('h', len(sprites))
    for seqs in sprites:
        out += be('h', len(seqs))
        for (a, b, marks) in seqs:
            out += be('hhh', a, b, len(marks))
            for (ma, mb) in marks:
                out += be('hh', ma, mb)
    out += be('h', 11) + b''.join(be('h', i) for i in range(11))
    return out


# ---- 7. config block (res 5) ----
# attack, hp, mp, maxHp, maxMp, exp, gold, luck, rank, level, defense, speed, full
SLOTS = [
    (0, 8, 0, 8, 0, 350, 1200, 0, 0, 25, 0, 0, 1),       # pistol
    (1, 0, 0, 30, 90, 150, 1800, -1, 1, 20, 0, 0, 0),    # rifle
    (2, 0, 0, 1, 2, 500, 2000, 0, 2, 0, 0, 0, 0),        # demolition charge
    (3, 0, 0, 4, 8, 700, 2500, 0, 1, 120, 0, 0, 0),      # launcher
    (4, 0, 0, 5, 0, 600, 0, 0, 0, 0, 0, 0, 0),           # grenades
    (5, 0, 0, 1, 2, 500, 2000, 0, 0, 0, 0, 0, 0),        # timed charge
]
COLS = ('flags health attackRange sightRange alertRange hitPower minDelay maxDelay '
        'retreatLimit patrolTimeMin patrolTimeMax searchRangeMin searchRangeMax searchTimeMin '
        'searchTimeMax lungeRangeMin lungeRangeMax wanderRangeMin wanderRangeMax wanderTimeMin '
        'wanderTimeMax chargeTimeMin chaseSpeed boundX boundY boundR boundA turnDelayMin '
        'turnDelayMax fleeDistance').split()
SOLDIER = [0, 100, 18, 25, 40, 8, 600, 1200, 30, 400, 20, 500, 1500, 30, 1500, 500, 0, 0,
           4000, 1000, 5000, 2000, 4, 800, 400, 4, 3, 3, 1, 0]


def row(**changes):
    r = list(SOLDIER)
    for name, v in changes.items():
        r[COLS.index(name)] = v
    return r


def config():
    rows = [row() for _ in range(22)]
    rows[1] = row(health=110)                       # type 32
    rows[2] = row(attackRange=20)                   # type 33
    rows[3] = row(health=120, hitPower=10)          # type 34
    rows[4] = row(health=90, minDelay=500)          # type 35
    rows[5] = row(health=3, attackRange=30, sightRange=30, alertRange=8,
                  minDelay=3000, maxDelay=5000, fleeDistance=33)          # type 36 spawner
    rows[10] = row(flags=2, health=400, attackRange=30, sightRange=35, alertRange=50,
                   hitPower=15, minDelay=800, maxDelay=1600, retreatLimit=200,
                   boundX=1200, boundY=600, boundA=4, turnDelayMin=4, chaseSpeed=0,
                   turnDelayMax=0)                                         # type 39 turret
    out = b''
    for s in SLOTS:
        out += be('12hB', *s)
    out += be('H', len(rows))
    for r in rows:
        assert len(r) == 30
        out += be('30h', *r)
    return out


# ---- 8. type tree (res 61): value: (parent, mask, childIds) ----
TYPES = {0: (-1, 0, [100, 101]), 3: (-1, 0, []), 4: (-1, 0, [102, 103]),
         11: (-1, 0, [104, 105, 106]), 12: (-1, 0, [104, 105, 106]), 13: (-1, 8, [107, 108]),
         15: (-1, 8, [109, 110, 111]), 16: (-1, 8, [107, 108, 111]),
         17: (-1, 8, [107, 108, 111]), 18: (-1, 0, [112, 113]), 24: (-1, 0, [114]),
         25: (24, 0, [114]), 26: (-1, 16, [115, 116]), 27: (-1, 0, []),
         36: (3, 4, []), 39: (-1, 36, []), 55: (-1, 4, [118, 119]), 56: (-1, 4, [118, 119]),
         57: (-1, 0, [120, 121, 122]), 58: (-1, 0, [120, 121, 122]), 59: (-1, 0, []),
         60: (-1, 0, []), 61: (-1, 0, []), 68: (-1, 0, [129]), 69: (-1, 0, [130]),
         70: (-1, 0, [131]), 71: (-1, 0, [132]), 72: (-1, 0, [133]), 73: (-1, 0, [134]),
         77: (-1, 0, []), 78: (77, 0, [135]), 79: (77, 0, [136]), 80: (-1, 0, []),
         81: (-1, 0, [137]), 82: (-1, 0, [143]), 83: (-1, 0, [138, 139]), 84: (-1, 0, []),
         85: (-1, 0, [140]), 86: (-1, 0, [141]), 87: (77, 0, [142])}
# 77 groups the short-lived effects (sparks, blasts, hits); 81 ends with its own animation, and
# the smoke of 85 and 86 stays until the object that keeps it removes it.
for v in range(5, 10):
    TYPES[v] = (4, 0, [102, 103])
for v in (19, 20, 22, 23):
    TYPES[v] = (18, 0, [112, 113])
for v in (28, 29, 30):
    TYPES[v] = (27, 4, [117])
for v in (31, 32, 33, 34, 35, 37, 38):
    TYPES[v] = (-1, 4, [118, 119])
for v in range(62, 68):
    TYPES[v] = (61, 0, [123 + v - 62])
for v in (74, 75, 76):
    TYPES[v] = (73, 0, [134])


def type_tree():
    out = be('H', len(TYPES))
    for v in sorted(TYPES):  # every parent value is lower than its children
        parent, mask, kids = TYPES[v]
        out += be('hhiB', v, parent, mask, len(kids)) + b''.join(be('h', k) for k in kids)
    return out


# ---- 9. missions ----
# 12 x 12 background cells of 4 units; cell (col, row) is centred on world (4*col, 4*row).
# '#' wall, '.' floor, 'c' cover, '^' raised floor. World positions below are absolute
# (0..44); the file stores them minus the grid centre (22, 22).
MAP = ['############',
       '#..........#',
       '#..........#',
       '#..###..c..#',
       '#....#.....#',
       '#.c^^#.....#',
       '#..^^#.....#',
       '#..........#',
       '#.###...c..#',
       '#.......##.#',
       '#..........#',
       '############']
ROWS = COLS_N = 12
CENTRE = 22
NODE = {'.': 0, '#': 1, 'c': 2, '^': 3}
TILE = {'.': 0x01, '#': 0x00, 'c': 0x02, '^': 0x01}
TW = TH = 2 * COLS_N + 1   # tile (cx, cy) covers world x (cx-1)*2 .. cx*2, same for z


def tile_char(cx, cy):
    col, r = cx // 2, cy // 2
    return MAP[r][col] if r < ROWS and col < COLS_N else '#'


def heights():
    h = [0] * ((ROWS + 1) * (COLS_N + 1))
    h[6 * (COLS_N + 1) + 4] = 2    # sample at world (14, 22): 0.5 units, between the '^' cells
    return h


# anchors (world x, z): 0-3 patrol path 0, 4-5 patrol path 1, 6 overview, 7 player start,
# 8-9 actor path of the timeline
ANCHORS = [(26, 6), (36, 6), (36, 28), (26, 28), (6, 6), (14, 6), (22, 22), (6, 38),
           (26, 10), (26, 22)]
PLAYER = (6, 38)
SCENERY = [(144, 6, 14, 0), (145, 22, 34, 90), (146, 26, 38, 0)]
# (type, x, z, angle, refA raw, refB raw, layer bits); crates 5..9 throw weapons 62..66, crate 4
# health (67); the turret's box (x -18.5..14.5, z -6..6 around it) is kept clear of other objects
MISSION_ACTORS = [
    [(31, 30, 6, 180, 1, 1, 1), (32, 36, 18, 270, 0, 1, 1), (33, 30, 26, 90, 0, 1, 1),
     (34, 14, 18, 0, 0, 0, 2),
     (26, 18, 6, 0, 0, 0, 3), (5, 6, 26, 0, 0, 0, 3), (4, 12, 6, 0, 0, 0, 3),
     (24, 22, 30, 0, 0, 0, 3), (8, 8, 26, 0, 0, 0, 3), (9, 6, 10, 0, 0, 0, 3)],
    [(39, 26, 38, 180, 0, 0, 3), (36, 22, 6, 0, 0, 1, 1), (13, 32, 22, 0, 0, 0, 1),
     (35, 8, 6, 90, 0, 2, 2), (35, 14, 6, 270, 0, 2, 2),
     (6, 6, 26, 0, 0, 0, 3), (7, 30, 18, 0, 0, 0, 2), (26, 14, 18, 0, 0, 0, 3)],
]
# stage rows: type, index, flags, param, zone, value (decoded; flags/param/zone stored +1)
STAGES = [[(0, 0, 0, 0, 0, 0), (1, 255, 1, 1, 0, 120)],
          [(2, 0, 2, 1, 0, 0), (0, 255, 0, 0, 0, 90)]]
# cells: world corner x, z, w, h, category raw, subtype raw
CELLS = [(2, 2, 40, 40, 1, 0), (36, 2, 4, 4, 2, 0)]


def timeline():
    t = be('H', 1) + be('H', 1)                         # 1 zone, 1 track
    t += be('HHB', 1, 3000, 1)                          # code raw 1, length 3000 ms, mode 1
    t += be('H', 2) + be('6H', 1500, 500, 6 + 2, 50, 60, 0) + be('6H', 1000, 0, 7 + 2, 35, 60, 0)
    t += be('H', 1) + be('8HBH', 120, 21, 1, 8, 9, 200, 2000, 500, 1, 90)
    t += be('H', 1) + be('HH', 8, 100)                  # sound 7 at 100 ms
    t += be('H', 1) + be('B4H', 200, 0, 500, 1000, 500)  # peak, start, rampIn, ease, rampOut
    t += be('H', 1) + be('3H', 80, 1500, 8)             # effect type 79 at anchor 8
    return t


def rel(v):
    return float(v - CENTRE)


def level(m):
    out = b'\0\0\0' + be('HHH', ROWS, COLS_N, 0)
    for r in range(ROWS):
        for c in range(COLS_N):
            out += be('BBB', 1, NODE[MAP[r][c]], 0)
    out += be('HH', TH, TW)
    out += bytes(TILE[tile_char(cx, cy)] for cy in range(TH) for cx in range(TW))
    out += be('HH', ROWS, COLS_N) + be('i', -1) * (ROWS * COLS_N)
    out += be('HHff', ROWS + 1, COLS_N + 1, 0.0, 0.25) + bytes(heights())
    out += be('H', len(STAGES[m]))
    for (typ, idx, flags, param, zone, value) in STAGES[m]:
        out += be('BBBBBi', typ, idx, flags + 1, param + 1, zone + 1, value)
    actors = [(0, mesh, x, z, ang, 0, 0, None) for (mesh, x, z, ang) in SCENERY]
    actors.append((1, 0, PLAYER[0], PLAYER[1], 0, 0, 0, -1))
    actors += [(1, t, x, z, ang, ra, rb, bits) for (t, x, z, ang, ra, rb, bits) in MISSION_ACTORS[m]]
    out += be('H', len(actors))
    for (kind, ident, x, z, ang, ra, rb, bits) in actors:
        out += be('Biffff', kind, ident, rel(x), 0.0, rel(z), float(ang)) + be('BB', ra, rb)
        if kind != 0:
            out += be('i', bits)
    out += be('H', len(CELLS))
    for (x, z, w, h, cat, sub) in CELLS:
        out += be('BffffHB', 0, rel(x), rel(z), float(w), float(h), cat, sub)
    out += be('H', len(ANCHORS)) + b''.join(be('fff', rel(x), 0.0, rel(z)) for (x, z) in ANCHORS)
    paths = [[0, 1, 2, 3], [4, 5]]
    out += be('H', len(paths))
    for p in paths:
        out += be('H', len(p)) + b''.join(be('BH', 0, a) for a in p)
    return out + timeline()


def scene_header():
    return b'\0\0\0' + be('ffH', 4.0, 4.0, len(NODE))


# ---- 10. more-games list ----
def more_games():
    # MoreGamesLoader always splits 30 names; with fewer CR LF lines it reads past the buffer
    # and fails, so the list is padded with empty lines up to 30.
    names = ['Sample Game %d' % i for i in range(1, 31)]
    return ''.join(n + '\r\n' for n in names + [''] * (30 - len(names))).encode('ascii')


def main():
    os.makedirs(RES, exist_ok=True)
    os.makedirs(os.path.join(HERE, 'moregames'), exist_ok=True)
    write(202, text_table())
    for (rid, idx, img, fw, fh, colour) in FONTS:
        write(rid, sheet(idx, fh, fw, 16))
        write(img, png(16 * fw, 7 * fh, colour))
    write(20, sheet(3, 8, 10, 8))
    for aid, (colour, w, h, frames, pal) in ANIMS.items():
        write(100 + aid, anim_file(aid, colour, frames, pal))
        if colour is not None:
            write(150 + aid, png(w, h, colour))
    for n in range(8):
        write(50 + n, midi(n))
    for rid in (38, 39, 40):
        write(rid, 'Image2D 1')
    write(62, 'Mesh 160')
    write(60, sprite_table())
    write(5, config())
    write(61, type_tree())
    for m, base in enumerate((70, 73)):
        write(base, level(m))
        write(base + 1, scene_header())
        write(base + 2, 'Mesh %d' % len(NODE))
    with open(os.path.join(HERE, 'moregames', 'default.txt'), 'wb') as f:
        f.write(more_games())
    if '--check' in sys.argv:
        check()


# ---- check: parse every file back the way the readers do ----
class Reader:
    def __init__(self, rid):
        self.d = open(os.path.join(RES, str(rid)), 'rb').read()
        self.p = 0

    def get(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p)
        self.p += struct.calcsize('>' + fmt)
        return v[0] if len(v) == 1 and fmt[-1] != 's' and not fmt[0].isdigit() else v

    def end(self, what):
        assert self.p == len(self.d), '%s: %d of %d bytes read' % (what, self.p, len(self.d))


def read_png(rid):
    d = open(os.path.join(RES, str(rid)), 'rb').read()
    assert d[:8] == b'\x89PNG\r\n\x1a\n'
    p, idat, w = 8, b'', None
    while p < len(d):
        n, kind = struct.unpack_from('>I4s', d, p)
        body = d[p + 8:p + 8 + n]
        assert struct.unpack_from('>I', d, p + 8 + n)[0] == zlib.crc32(kind + body) & 0xffffffff
        if kind == b'IHDR':
            w, h, depth, ctype = struct.unpack('>IIBB', body[:10])
            assert depth == 8 and ctype == 2
        elif kind == b'IDAT':
            idat += body
        p += 12 + n
    assert len(zlib.decompress(idat)) == h * (1 + 3 * w)
    return w, h


def check_level(rid, m):
    r = Reader(rid)
    r.get('3B')
    rows, cols, _ = r.get('HHH')
    for _ in range(rows * cols):
        for _ in range(r.get('B')):
            node, rot = r.get('BB')
            assert node < len(NODE)
    th, tw = r.get('HH')
    assert th * tw <= 7920
    flags = []
    for _ in range(th * tw):
        f = r.get('B')
        if f & ~0xf0 == 0:
            f |= 0x200
        if f & 1 == 0:
            f |= 0x100
        if f & 0x200 and not f & 0x20:
            f |= 0x400
        flags.append(f)
    a, b = r.get('HH')
    assert a * b <= 1980
    r.get('%di' % (a * b))
    a, b = r.get('HH')
    assert a * b <= 1980
    r.get('ff')
    r.get('%dB' % (a * b))
    for _ in range(r.get('H')):
        r.get('BBBBBi')
    sx = 4 * (cols - 1) // 2
    sz = 4 * (rows - 1) // 2

    def walk_ok(x, z):  # tile under (x, z) and its 8 neighbours are walkable
        cx, cz = int(x // 2) + 1, int(z // 2) + 1
        return all(flags[(cz + j) * tw + cx + i] & 0x100 == 0 for i in (-1, 0, 1) for j in (-1, 0, 1))
    spots = []
    for _ in range(r.get('H')):
        kind, ident, x, y, z, ang, ra, rb = r.get('BiffffBB')
        bits = r.get('i') if kind else None
        assert walk_ok(x + sx, z + sz), ('actor', ident, x + sx, z + sz)
        spots.append((kind, ident, x + sx, z + sz, ra - 1, rb - 1, bits))
    ncells = r.get('H')
    for _ in range(ncells):
        r.get('BffffHB')
    anchors = []
    for _ in range(r.get('H')):
        x, y, z = r.get('fff')
        anchors.append((x + sx, z + sz))
    for i in (0, 1, 2, 3, 4, 5, 7, 8, 9):
        assert walk_ok(*anchors[i]), ('anchor', i, anchors[i])
    def clear_line(a, b):  # CollisionMap.firstBlockingCell over tiles with flag 0x100
        tx, ty = int(a[0] // 2) + 1, int(a[1] // 2) + 1
        cx, cy = int(b[0] // 2) + 1, int(b[1] // 2) + 1
        ex, ey = abs(tx - cx), abs(ty - cy)
        sx_, sy_ = (1 if tx >= cx else -1), (1 if ty >= cy else -1)
        cells = []
        if 2 * ex > 2 * ey:
            err = 2 * ey - ex
            while cx != tx:
                if err >= 0:
                    cy += sy_
                    err -= 2 * ex
                cx += sx_
                err += 2 * ey
                cells.append((cx, cy))
        else:
            err = 2 * ex - ey
            while cy != ty:
                if err >= 0:
                    cx += sx_
                    err -= 2 * ey
                cy += sy_
                err += 2 * ex
                cells.append((cx, cy))
        return all(flags[y * tw + x] & 0x100 == 0 for (x, y) in cells)
    for _ in range(r.get('H')):
        path = []
        for _ in range(r.get('H')):
            typ, idx = r.get('BH')
            assert idx < len(anchors)
            path.append(anchors[idx])
        for i in range(len(path)):
            assert clear_line(path[i - 1], path[i]), ('path leg', path[i - 1], path[i])
    assert clear_line(anchors[8], anchors[9])
    for _ in range(r.get('H')):
        for _ in range(r.get('H')):
            r.get('HHB')
            for _ in range(r.get('H')):
                v = r.get('6H')
                assert v[2] < 2 or v[2] - 2 < len(anchors)
            for _ in range(r.get('H')):
                v = r.get('8H')
                r.get('BH')
                assert v[3] < len(anchors) and v[4] < len(anchors)
            for _ in range(r.get('H')):
                r.get('HH')
            for _ in range(r.get('H')):
                r.get('BHHHH')
            for _ in range(r.get('H')):
                v = r.get('3H')
                assert v[2] < len(anchors)
    r.end('level %d' % rid)
    print('level %d ok: %d bytes, tiles %dx%d' % (rid, len(r.d), tw, th))
    for s in spots:
        print('   kind %d id %3d at world (%g, %g) refA %d refB %d layers %s' % s)
    print('   anchors (world x, z):', anchors)


def check():
    for k, t in TEXTS.items():
        assert set(t) <= GLYPHS, k
    for k in (72, 74):
        assert len(TEXTS[k]) <= 12
    for k in (71, 73):
        assert len(TEXTS[k]) <= 15
    for k, n in ((67, 15), (77, 12), (78, 12)):
        assert TEXTS[k].endswith(' ') and len(TEXTS[k]) <= n, k
    lines = open(os.path.join(RES, '202'), 'rb').read().decode('utf-8').split('\n')
    assert lines[69] == 'Select mission' and lines[88] == 'Paused'
    for rid in (12, 14, 16, 18, 20):
        r = Reader(rid)
        idx, typ, h, flag, extra, fw, cols = r.get('hhhbhhh')
        r.end('font %d' % rid)
        w, ih = read_png((13, 15, 17, 19)[idx])
        assert w == fw * cols and ih >= 7 * h, rid
    for aid, (colour, w, h, frames, pal) in ANIMS.items():
        r = Reader(100 + aid)
        a, img, n = r.get('hhh')
        assert a == aid and n == len(frames)
        for _ in range(n):
            sx, sy, fw, fh, ox, oy, ms, npts = r.get('8h')
            r.get('%dh' % (2 * npts))
            if img != -1:
                iw, ih = read_png(img)
                assert sx + fw <= iw and sy + fh <= ih, aid
        r.get('%di' % r.get('h'))
        r.end('anim %d' % aid)
    for n in range(8):
        d = open(os.path.join(RES, str(50 + n)), 'rb').read()
        assert d[:4] == b'MThd' and d[14:18] == b'MTrk' and d.endswith(b'\xff\x2f\x00')
        assert struct.unpack('>I', d[18:22])[0] == len(d) - 22
    r = Reader(60)
    for _ in range(r.get('h')):
        for _ in range(r.get('h')):
            a, b, n = r.get('hhh')
            assert 0 <= a < b
            r.get('%dh' % (2 * n))
    r.get('%dh' % r.get('h'))
    r.end('sprite table')
    r = Reader(5)
    for _ in range(6):
        r.get('12hB')
    r.get('%dh' % (30 * r.get('H')))
    r.end('config')
    r = Reader(61)
    seen = set()
    for _ in range(r.get('H')):
        v, parent, mask, n = r.get('hhiB')
        assert parent == -1 or parent in seen
        seen.add(v)
        r.get('%dh' % n)
    r.end('type tree')
    for rid in (71, 74):
        r = Reader(rid)
        r.get('3B')
        r.get('ffH')
        r.end('scene %d' % rid)
    check_level(70, 0)
    check_level(73, 1)
    games = open(os.path.join(HERE, 'moregames', 'default.txt'), 'rb').read()
    assert len(games) <= 1024 and games.count(b'\r\n') == 30
    print('all resources parse')


if __name__ == '__main__':
    main()
