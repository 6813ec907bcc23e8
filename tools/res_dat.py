#!/usr/bin/env python3
"""Writes src/main/resources/res.dat: blank placeholder art for every resource id
that LevelRenderer.tileTable names (6..110; 0..5, the font glyphs, are missing).
Each resource is a set of flat frames, or hollow ones for cursors and markers,
of one size, in the format DataReader and SpriteFrame decode."""
import struct

PALETTE = [(30, 110, 150), (230, 215, 170), (48, 119, 135), (27, 69, 82), (240, 240, 240), (255, 184, 117),
           (230, 170, 130), (200, 50, 50), (120, 120, 130), (60, 140, 60), (240, 210, 60), (20, 20, 20)]
SEA, SAND, TEAL, DARK, WHITE, ORANGE, SKIN, RED, GREY, GREEN, YELLOW, BLACK = range(1, 13)

# resource id: (width, height, frames, colour, hollow)
ART = {6: (200, 100, 1, SAND, 0), 7: (320, 240, 1, SEA, 0), 8: (240, 320, 1, SEA, 0), 9: (32, 32, 1, SAND, 0),
       10: (32, 40, 1, TEAL, 0), 11: (40, 40, 1, GREEN, 0), 12: (48, 48, 1, GREEN, 0), 13: (64, 64, 1, GREEN, 0),
       14: (8, 8, 3, DARK, 0), 15: (8, 8, 3, YELLOW, 0), 16: (320, 240, 1, SEA, 0), 17: (240, 320, 1, SEA, 0),
       18: (20, 20, 1, GREEN, 0), 19: (20, 20, 1, ORANGE, 0), 20: (20, 20, 1, GREY, 0), 21: (24, 12, 1, BLACK, 0),
       22: (8, 8, 1, GREY, 0), 23: (8, 8, 1, YELLOW, 0), 24: (48, 48, 9, DARK, 0), 25: (16, 16, 3, TEAL, 0),
       26: (16, 16, 3, TEAL, 0), 27: (12, 28, 3, TEAL, 0), 28: (12, 28, 3, ORANGE, 0), 29: (12, 28, 3, TEAL, 0),
       30: (12, 28, 3, ORANGE, 0), 31: (12, 28, 3, TEAL, 0), 32: (12, 28, 3, ORANGE, 0), 33: (12, 28, 3, TEAL, 0),
       34: (12, 28, 3, ORANGE, 0), 42: (28, 28, 8, GREY, 0), 59: (32, 32, 32, BLACK, 0), 60: (32, 32, 32, GREY, 0),
       61: (32, 32, 12, GREY, 0), 62: (32, 32, 12, GREY, 0), 63: (8, 8, 4, WHITE, 1), 71: (48, 40, 1, SAND, 0),
       72: (120, 80, 1, SAND, 0), 73: (100, 100, 1, SAND, 0), 74: (80, 60, 1, SAND, 0), 75: (80, 60, 1, SAND, 0),
       76: (80, 80, 1, SAND, 0), 77: (32, 32, 1, SEA, 0), 78: (32, 32, 1, TEAL, 0), 79: (32, 32, 1, DARK, 0),
       80: (64, 64, 8, WHITE, 0), 81: (24, 24, 12, WHITE, 0), 85: (32, 32, 16, WHITE, 0), 87: (16, 16, 21, YELLOW, 0),
       88: (12, 12, 5, WHITE, 0), 89: (12, 12, 5, WHITE, 0), 90: (12, 12, 1, GREY, 0), 91: (12, 12, 1, YELLOW, 0),
       92: (32, 32, 1, RED, 1), 93: (16, 16, 5, RED, 1), 94: (36, 36, 6, YELLOW, 1), 95: (24, 24, 6, YELLOW, 1),
       96: (32, 32, 1, DARK, 0), 97: (16, 16, 1, RED, 0), 98: (16, 8, 1, DARK, 0), 99: (8, 12, 1, RED, 0),
       100: (8, 12, 1, YELLOW, 0), 101: (8, 8, 1, RED, 0), 105: (12, 12, 1, GREEN, 0), 106: (12, 12, 1, RED, 0),
       107: (6, 8, 3, DARK, 0), 108: (6, 8, 3, GREEN, 0), 109: (6, 8, 3, RED, 0), 110: (24, 24, 7, RED, 1)}
for res in range(35, 42):   # boats
    ART[res] = (28, 28, 8, WHITE, 0)
for res in range(43, 59):   # swimmers
    ART[res] = (14, 14, 21, SKIN, 0)
for res in list(range(64, 71)) + [82, 83, 84, 86]:   # popups and marks
    ART[res] = (16, 16, 12, WHITE, 0)
for res in (102, 103, 104):
    ART[res] = (24, 24, 1, WHITE, 0)


def pixels(width, height, frames, colour, hollow):
    frame = bytearray()
    for y in range(height):
        for x in range(width):
            edge = x in (0, width - 1) or y in (0, height - 1)
            frame.append(colour if edge or not hollow else 0)
    return bytes(frame) * frames


def rle(data):
    """Runs of 2 to 129 bytes as (count - 2, value); a last single byte as a literal (128, value)."""
    out, i = bytearray(), 0
    while i < len(data):
        n = 1
        while i + n < len(data) and n < 129 and data[i + n] == data[i]:
            n += 1
        out += bytes([n - 2, data[i]]) if n > 1 else bytes([128, data[i]])
        i += n
    return bytes(out)


def entry(width, height, frames, colour, hollow):
    # format 8 (a byte a pixel), run-length coded (0x100), every frame of one size
    head = struct.pack('<HH', 0x108, frames) + bytes([width & 0xFF, height & 0xFF, (width >> 8) | ((height >> 8) << 4)])
    return head + rle(pixels(width, height, frames, colour, hollow))


count = 111
palette = b''.join(struct.pack('<H', (r >> 3) | ((g >> 3) << 5) | ((b >> 3) << 10)) for r, g, b in PALETTE)
body = bytearray(struct.pack('<HHH', count, 1, 1) + bytes(4 * count) + bytes([len(PALETTE) + 1]) + palette)
for res in range(count):
    if res in ART:
        offset = len(body)
        body[6 + 4 * res:10 + 4 * res] = bytes([0, offset & 0xFF, (offset >> 8) & 0xFF, offset >> 16])
        body += entry(*ART[res])
open('src/main/resources/res.dat', 'wb').write(body)
print(len(body), 'bytes')
