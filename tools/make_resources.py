#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the layouts the game reads.

Placeholder art (flat coloured rectangles) and short tones. Run from the repository root:
    python3 tools/make_resources.py
A pack (*.pak) is a big-endian entry count (2 bytes), then each entry as length (4 bytes) + bytes.
"""
import os, struct, zlib, math

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def png(w, h, rgb, rects=()):
    """A w x h RGB PNG filled with rgb, then each (x, y, w, h, rgb) rectangle drawn over it."""
    px = [[rgb] * w for _ in range(h)]
    for (x0, y0, rw, rh, c) in rects:
        for y in range(y0, min(h, y0 + rh)):
            for x in range(x0, min(w, x0 + rw)):
                px[y][x] = c
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', c)[1:] for c in row) for row in px)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(notes, rate=8000):
    """8-bit mono PCM: each (frequency, seconds) a square-ish tone."""
    data = bytearray()
    for f, s in notes:
        for i in range(int(rate * s)):
            data.append(128 + int(60 * math.sin(2 * math.pi * f * i / rate)))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(data)) + bytes(data))


def pak(entries):
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', len(e)) + e for e in entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def s8(v):
    return struct.pack('b', v)


# --- logo, menu, cover, high scores, sounds ---------------------------------------------------

def screens():
    write('logo.pak', pak([
        png(120, 60, 0xffffff, [(10, 10, 100, 40, 0x2040c0)]),
        png(120, 60, 0xffe080, [(20, 20, 80, 20, 0xc02020)]),
        bytes([0x10, 0x20, 0x30, 0x40, 0x10, 0x10])]))
    labels = ['Adventure', 'Challenge', 'New Game', 'Continue', 'Online', 'High Scores', 'How to Play',
              'About', 'Credits', 'Settings', 'Sound Off', 'Sound Low', 'Sound Mid', 'Sound High',
              'Vibrate Off', 'Vibrate On', 'Exit', 'Press Any Key', 'Back']
    about = ('A small platform game. Walk, run, jump, crouch and crawl through the level, climb walls '
             'and ledges, hang from platforms and fight the guards you meet.\n' * 4)
    credits = 'Credits\n\nGame code\nThe team\n\nArt\nPlaceholder rectangles\n\nSound\nShort tones\n\nThanks for playing!'
    howto = ('Arrows or 4/6 walk; press twice to run. Up, 1, 2 or 3 jumps. Down or 8 crouches; '
             'hold a direction to crawl. Near a wall hold up to climb. Fire or 5 attacks; beside a '
             'guard it starts a special attack. Left soft key asks to quit, right soft key pauses.\n' * 3)
    write('menu.pak', pak([about.encode(), credits.encode(), howto.encode(), '\n'.join(labels).encode()]))
    write('cover.png', png(120, 208, 0x203060, [(10, 10, 100, 30, 0xe0c040), (30, 50, 60, 40, 0x40a040)]))
    write('highscore.pak', pak(['NEW RECORD!\nEnter your name\nOK\nHIGH SCORES\n______\nBack'.encode()]))
    tones = [[(440, 0.15)], [(660, 0.1)], [(220, 0.1)], [(330, 0.1)], [(880, 0.08)], [(550, 0.08)],
             [(990, 0.12)], [(500, 0.1)], [(262, 0.25), (330, 0.25), (392, 0.25), (523, 0.25)]]
    tones[0] = [(392, 0.2), (330, 0.2), (262, 0.4)]
    write('snd.pak', pak([wav(t) for t in tones]))


# --- game data ----------------------------------------------------------------------------------

TILE = 16
SKY, GROUND, PLATFORM, WALL = 0, 1, 2, 3          # tile frames
# sprite image set 1, by index
SPRITE_IMAGES = [
    (10, 24, 0x2050e0), (10, 14, 0x2050e0), (12, 4, 0xffffff),   # 0 player, 1 crouch, 2 blade
    (10, 24, 0xd02020), (12, 4, 0xffa000),                      # 3 guard, 4 guard blade
    (8, 12, 0xff60c0), (8, 4, 0xff60c0),                        # 5 flower, 6 flattened
    (6, 3, 0xffff00), (5, 5, 0xffff60), (9, 9, 0xffffff),       # 7 shot, 8 spark, 9 flash
    (16, 8, 0x30c030), (8, 6, 0x302010), (8, 8, 0x808080),      # 10 grass, 11 bird, 12 rock
    (8, 8, 0xa040e0),                                           # 13 prop
    (12, 12, 0x30d030), (12, 12, 0xe0e030), (12, 12, 0xe03030), # 14-16 phase flags
    (32, 32, 0xc08060), (32, 32, 0x6080c0)]                     # 17-18 portraits


def tile_images():
    sky = 0x80c0ff
    return [png(16, 16, sky), png(16, 16, 0x805020, [(0, 0, 16, 3, 0x40a030)]),
            png(16, 16, sky, [(0, 0, 16, 4, 0xa07040)]), png(16, 16, 0x707070, [(0, 7, 16, 1, 0x505050)])]


def template(images, parts, frames, sequences, shapes, layer, order, group, tmask=0x04):
    """Sprite.load's layout: image set 1 ranges, parts, frames, sequences, shape lists, transform
    mask, layer/draw order nibbles, group and the scratch counts (bytes, shorts, ints)."""
    d = bytearray([1, len(images)])
    for start, n in images:
        d += bytes([start, n])
    d.append(len(parts))
    for img, x, y, t in parts:
        d += bytes([img]) + s8(x) + s8(y) + bytes([t])
    d.append(len(frames))
    for p, shape in frames:
        d += bytes([len(p)] + p) + s8(shape)
    d.append(len(sequences))
    for s in sequences:
        d += bytes([len(s)] + s)
    d.append(len(shapes))
    for lst in shapes:
        d.append(len(lst))
        for mask, x, y, w, h in lst:
            d += bytes([mask]) + s8(x) + s8(y) + bytes([w, h])
    d += bytes([tmask, (order << 4) | layer, group, 2, 2, 3])
    return bytes(d)


def scene_length(delays, last):
    """Frames an attack scene needs so that it ends on the first free tick after its last step:
    the player's frame advances on every tick after the first once its delay has run out."""
    delay, frame = 0, 0
    for tick in range(400):
        delay -= 1
        if delay <= 0 and tick > 0:
            if tick > last:
                return frame + 1
            frame += 1
        delay = delays(tick, delay)
    raise ValueError('scene never ends')


SCENES = {  # attack type: the ticks at which PlayScreen.runAttackScene sets the player's delay
    16: {1: 12, 14: 10, 26: 6, 34: 4, 38: 4},
    17: {1: 12, 13: 10, 25: 6, 33: 4, 37: 4},
    18: {3: 4, 7: 12, 19: 10, 29: 4, 36: 6, 44: 4, 48: 4},
    19: {0: 4, 5: 12, 17: 10, 27: 4, 34: 6, 42: 4, 46: 4},
    25: {1: 12, 13: 4, 18: 2, 24: 7, 31: 4, 37: 7, 44: 4, 48: 10, 60: 6, 68: 4, 72: 4},
    26: {1: 12, 13: 31, 44: 7, 51: 13, 66: 6, 74: 4, 78: 12},
    27: {0: 2, 2: 4, 13: 12, 25: 13, 40: 6, 48: 4, 52: 12},
    28: {1: 12, 14: 8, 23: 39, 56: 6, 64: 4, 68: 14},
    29: {0: 13, 13: 18, 53: 8, 61: 5, 66: 2, 68: 12, 80: 6, 95: 6, 103: 4, 107: 4}}


def scene_frames(kind):
    table = SCENES[kind]

    def delays(tick, delay):
        if kind == 29 and 29 <= tick <= 53 and (tick - 29) % 3 == 2:
            delay = 3
        return table.get(tick, delay)
    return scene_length(delays, max(table))


def templates():
    body = [(5, -5, -24, 10, 24), (2, -5, -1, 10, 1)]
    player_shapes = [body + [(3, 5, -28, 4, 4), (1, 5, -20, 2, 8)],
                     body + [(3, 5, -28, 4, 4), (1, 5, -20, 2, 8), (4, 5, -20, 16, 12)],
                     [(5, -5, -14, 10, 14), (2, -5, -1, 10, 1), (3, 5, -18, 4, 4), (1, 5, -12, 2, 8)]]
    # frames: 0 stand, 1 step, 2 crouch, 3 strike
    player_frames = [([0], 0), ([1], 0), ([2], 2), ([0, 3], 1)]
    seq = {0: [0], 1: [0, 1], 2: [0], 3: [0], 4: [2], 5: [2, 2], 6: [0, 1], 7: [0], 8: [0, 1],
           9: [0, 0, 0], 10: [0, 0, 0, 0], 11: [0], 12: [0, 3, 3, 3, 0, 0, 0, 0], 13: [0, 3, 3, 3, 0, 0, 0, 0],
           14: [0, 3, 0, 0], 15: [0, 0, 0], 20: [0, 0, 0, 0], 21: [0, 1], 22: [0, 0, 0, 0], 23: [2], 24: [3]}
    for kind in SCENES:
        n = scene_frames(kind)
        seq[kind] = [(3 if i % 4 == 1 else 0) for i in range(n)]
    player = template([(0, 3)], [(0, -5, -24, 0), (0, -5, -23, 0), (1, -5, -14, 0), (2, 5, -18, 0)],
                      player_frames, [seq[i] for i in range(30)], player_shapes, 2, 4, 0)

    guard_body = [(5, -5, -24, 10, 24), (2, -5, -1, 10, 1), (1, -20, -30, 40, 30), (3, 6, 0, 2, 2)]

    def guard(group):
        # part 3 is the body turned a quarter (transform 5): lying on the ground, where death ends
        return template([(3, 2)], [(0, -5, -24, 0), (0, -5, -23, 0), (1, 4, -16, 0), (0, -12, -10, 5)],
                        [([0], 0), ([1], 0), ([0, 2], 1), ([3], 0)],
                        [[0, 1], [0, 0, 2, 2], [0, 0], [0] * 9 + [3], [0, 0], [0, 1] * 4, [0, 1, 0, 1]],
                        [guard_body, guard_body + [(4, 4, -20, 26, 10)]], 1, 3, group)

    def static(image, w, h, group, layer=3, order=2, frames=1, shape=None):
        sh = shape or [(5, -(w // 2), -h, w, h)]
        return template([(image, 1)], [(0, -(w // 2), -h, 0)], [([0], 0)], [[0] * frames, [0]], [sh], layer, order, group)

    idle = template([(5, 2)], [(0, -4, -12, 0), (0, -4, -11, 0), (1, -4, -4, 0)],
                    [([0], 0), ([1], 0), ([2], 0)], [[0, 1], [2]], [[(0, -4, -12, 8, 12)]], 3, 2, 4)
    shot = template([(7, 1)], [(0, -3, -2, 0)], [([0], 0)], [[0], [0]], [[(4, -3, -2, 6, 3)]], 4, 5, 10)
    effects = template([(8, 2)], [(0, -2, -3, 0), (1, -4, -5, 0)], [([0], 0), ([1], 0)],
                       [[0, 1, 0] if k % 2 else [1, 0, 1] for k in range(17)], [[(0, -2, -2, 4, 4)]], 7, 6, 5)
    hazard = template([(10, 1)], [(0, -8, -8, 0), (0, -8, -7, 0)], [([0], 0), ([1], 0)], [[0, 0, 1, 1]],
                      [[(0, -8, -8, 16, 8)]], 3, 5, 8)
    flyer = template([(11, 1)], [(0, -4, -6, 0), (0, -4, -8, 0), (0, -4, -10, 0)],
                     [([0], 0), ([1], 0), ([2], 0)], [[0], [1, 2, 1, 0]],
                     [[(1, -4, -6, 8, 6), (0, -24, -24, 48, 30)]], 0, 3, 9)
    dropper = static(12, 8, 8, 11)
    prop = template([(13, 1)], [(0, -4, -8, 0), (0, -4, -9, 0)], [([0], 0), ([1], 0)], [[0, 1]],
                    [[(0, -4, -8, 8, 8)]], 2, 5, 10)
    # frame 5 (sequence 1's last, which PlayScreen draws over the flag) is the white bar of image 2 above it
    flag = template([(14, 5), (2, 1)], [(0, 4, -20, 0), (1, 4, -20, 0), (2, 4, -20, 0), (3, 4, -40, 0), (4, 4, -40, 0),
                    (5, 4, -24, 0)], [([0], 0), ([1], 0), ([2], 0), ([3], 0), ([4], 0), ([5], 0)],
                    [[0, 1, 2], [0, 1, 2, 1, 5], [0], [3, 4]], [[(0, 4, -20, 12, 12)]], 0, 7, 10)
    spare = static(13, 8, 8, 10)
    return [player, guard(1), guard(2), idle, shot, effects, hazard, flyer, dropper,
            spare, spare, spare, spare, prop, flag]


LEVEL = [  # 48 x 16: . sky, # ground, = one-way platform, W wall
    '................................................',
    '................................................',
    '................................................',
    '................................................',
    '................................................',
    '................................................',
    '...............................WWW..............',
    '................................................',
    '................................................',
    '................................................',
    '..........................................WW....',
    '........................=====.............WW....',
    '............##............................WW....',
    '............##............................WW....',
    '################################################',
    '################################################']

SPAWNS = [  # template, column, row, flags (low bits 3 mirror it, the rest >> 2 is its cycle)
    (0, 3, 13, 0), (3, 6, 13, 0), (6, 9, 13, 0), (1, 17, 13, -4), (7, 26, 10, 0), (8, 32, 7, 0),
    (2, 37, 13, -1)]


def level_map():
    cols, rows = len(LEVEL[0]), len(LEVEL)
    grid = bytes('.#=W'.index(c) for row in LEVEL for c in row)
    marked = struct.pack('>h', 0)
    effects = struct.pack('>h', 0)
    groups = {}
    for t, c, r, f in SPAWNS:
        groups.setdefault(t, []).append((c, r, f))
    spawn = bytearray([len(SPAWNS)])
    for t, entries in groups.items():
        spawn += bytes([t, len(entries)])
        for c, r, f in entries:
            spawn += bytes([c, r]) + s8(f)
    active = bytes([15] + list(range(15)))
    marked_at = 20 + len(grid)
    effects_at = marked_at + len(marked)
    spawn_at = effects_at + len(effects)
    active_at = spawn_at + len(spawn)
    header = struct.pack('>hhhhhbbbbbbbbbb', marked_at, effects_at, spawn_at, active_at, active_at,
                         0, -1, 0, 0, 0, 0, cols, rows, TILE, TILE)
    return header + grid + marked + effects + bytes(spawn) + active


def graphics_config():
    # four frames from image set 0, then a tile type nibble each: sky, solid, one-way, solid
    return bytes([4, 0, 0, 4, (0 << 4) | 1, (2 << 4) | 1])


def op(code, *args):
    return bytes([code]) + b''.join(args)


def val(v):
    return bytes([0xC0]) + s8(v) if -128 <= v < 128 else bytes([0xD0]) + struct.pack('>h', v)


def text(s):
    b = s.encode()
    return bytes([0xC0 | (len(b) >> 8), len(b) & 0xFF]) + b


def script0():
    """Loads map 0 with its sprites (which drops any layer), adds layer 0 and selects the player;
    later shows a dialog,
    then a story text, each cleared again, and asks for a fade transition."""
    code = (op(37, val(0)) + op(50, val(0), val(0)) + op(55, val(2), val(0)) + op(33, val(60))
            + op(63, val(1), val(1), val(0), text('Guard the road to the castle. Walk with the arrows, '
                                                 'jump with up and attack with fire. Press fire to go on.'))
            + op(33, val(0)) + op(24) + op(33, val(20))
            + op(62, text('The Road'), text('Long ago the road was safe.\n\nNow the guards of the castle '
                                            'stop every traveller.\n\nFind a way past them.\n\n(0 skips)'))
            + op(33, val(0)) + op(24) + op(39, val(3)) + op(20))
    return code + bytes([0, 8, 0])


def game_data():
    shapes = [(0, 0, 0, 0, 16, 16), (0, 1, 0, 0, 16, 16), (0, 2, 0, 0, 16, 4)]  # kind, mask, x, y, w, h
    config = bytes([1, 1, 2, 2])   # maps, graphics configs at 1, tile attributes at 2, templates at 2
    sets = [4, len(SPRITE_IMAGES)]
    d = bytearray([len(shapes)])
    for kind, mask, x, y, w, h in shapes:
        d += bytes([kind]) + struct.pack('>i', mask) + bytes([x, y, w, h])
    d += bytes([len(config)]) + config + bytes([len(sets)] + sets)
    write('gameconfig', bytes(d))
    write('imgmain.pak', pak(tile_images() + [png(w, h, c) for w, h, c in SPRITE_IMAGES]))
    write('config.pak', pak([level_map(), graphics_config()] + templates()))
    write('scripts.pak', pak([script0()]))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    screens()
    game_data()
