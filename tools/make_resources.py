#!/usr/bin/env python3
"""Writes src/main/resources/resource0.pak (placeholder art and sound) and resource1.pak (maps).

Pack format (big-endian): int count, then for each entry a UTF name, an int length and the bytes.
Art is a blank placeholder: each PNG is one flat colour, a different one per file, of the size the
slicing in GameScreen.loadAssets needs. Sounds are silent MIDI files. This script is the maps'
source: each map is drawn below as a grid of characters plus its object records.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# name: (width, height)
IMAGES = {
    "splash.png": (176, 200), "brand0.png": (64, 32), "brand1.png": (64, 32),
    "0big.png": (32, 16), "1big.png": (32, 16), "1tiles.png": (128, 64), "stone.png": (16, 16),
    "armor.png": (168, 27), "bat.png": (136, 16), "characters.png": (55, 25), "chars.png": (78, 8),
    "chest.png": (32, 19), "clue.png": (21, 7), "door.png": (48, 22), "speech.png": (24, 12),
    "fire.png": (12, 10), "key.png": (33, 12), "lever.png": (60, 16), "lightthing.png": (10, 20),
    "lives.png": (8, 8), "matches.png": (10, 10), "platform.png": (16, 16),
    "portraits.png": (224, 28), "shaggy.png": (108, 28), "scooby.png": (175, 22),
    "snack.png": (8, 8), "smoke.png": (48, 16), "shadow.png": (12, 4), "smallshadow.png": (8, 3),
    "vase.png": (30, 20), "vasebits.png": (4, 4), "vasefeet.png": (12, 4),
}


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def silent_midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def pack(entries):
    out = struct.pack(">i", len(entries))
    for name, data in entries:
        encoded = name.encode("utf-8")
        out += struct.pack(">H", len(encoded)) + encoded + struct.pack(">i", len(data)) + data
    return out


# Every map is at least as big as the 176 by 220 canvas (11 by 14 cells). Tile ids by map character.
TILES = {"#": 2, ".": 0, ",": 1, "B": 12, "S": 15, "g": 3, "h": 13, "p": 22, "L": 38, "T": 24,
         "G": 10, "A": 25}
# Shorts per record type, the key filter last.
LENGTHS = [4, 5, 5, 3, 5, 9, 4, 5, 3, 4, 6, 4, 4, 7, 7, 3]


class Map:
    def __init__(self, rows):
        self.rows = rows
        self.records = []

    def add(self, kind, *shorts, keys=0):
        assert len(shorts) + 1 == LENGTHS[kind], (kind, shorts)
        self.records.append((kind, shorts + (keys,)))
        return len(self.records) - 1

    # Objects that snap to their cell, by cell.
    def at(self, kind, col, row, *rest, keys=0):
        return self.add(kind, col * 16 + 8, row * 16 + 8, *rest, keys=keys)

    def player(self, col, row, kind):
        return self.add(12, col * 16 + 8, row * 16 + 14, kind)

    def door(self, col, colour, link, keys=0):
        return self.add(4, col * 16 + 3, 0, colour, link, keys=keys)

    def trigger(self, event, link, action, x=0, y=0, value=0):
        return self.add(5, 0, 0, event, link, action, x, y, value)

    def path(self, path, x, y):
        return self.add(7, x, y, path, 1)

    def bytes(self):
        cols, rows = len(self.rows[0]), len(self.rows)
        out = struct.pack(">ii", cols, rows)
        for c in range(cols):
            out += bytes(TILES[self.rows[r][c]] for r in range(rows))
        out += struct.pack(">i", len(LENGTHS)) + b"".join(struct.pack(">i", n) for n in LENGTHS)
        out += struct.pack(">i", len(self.records))
        for kind, shorts in self.records:
            out += struct.pack(">b", kind) + b"".join(struct.pack(">h", s) for s in shorts)
        return out


def hub():
    m = Map(["############",
             "############",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "#..........#",
             "############"])
    m.player(5, 4, 0)
    m.player(6, 4, 1)
    m.door(3, 0, 1)
    m.door(8, 2, 13, keys=1)
    m.at(0, 2, 6, -1)
    m.at(13, 9, 5, 2, 2, -1, 0)
    return m


def level():
    m = Map(["##################################",
             "##################################",
             "#.........#.........#......#######",
             "#.........#.........#...GGG####..#",
             "#.........g.........h...GGGTTTT..#",
             "#.........#.........#......####..#",
             "#..B..S...#.........#......####..#",
             "#.........#.........#......####..#",
             "#....Lp...#.........#......####..#",
             "#.........#.........#......####..#",
             "#.........#.........#......####..#",
             "##################################",
             "##################################",
             "##################################"])
    m.player(3, 3, 0)
    m.player(4, 3, 1)
    m.door(3, 0, 0)
    closed = m.door(7, 1, 0)
    m.trigger(30, closed, 37)
    m.path(0, 27, 4)
    m.path(0, 30, 4)
    m.path(1, 12 * 16 + 8, 9 * 16 + 8)
    m.path(1, 18 * 16 + 8, 9 * 16 + 8)
    m.path(2, 22 * 16 + 8, 8 * 16 + 12)
    m.path(2, 25 * 16 + 8, 8 * 16 + 12)
    talker = m.at(13, 1, 5, 1, 3, -1, 0)
    clue_id = m.add(15, 32 * 16 + 8, 4 * 16 + 12)
    m.trigger(2, -1, 42, clue_id, 0, talker)
    m.trigger(44, -1, 43, 0, 0, clue_id)
    m.trigger(10, -1, 31, 3, 0, 0)
    m.at(0, 8, 9, 0)
    m.at(3, 2, 9)
    m.at(0, 8, 3, -1)
    m.at(11, 6, 9, 0)
    m.at(1, 15, 3, -1, 0)
    m.at(1, 12, 9, 1, 0)
    for order, col in enumerate((13, 15, 17)):
        m.at(2, col, 6, order, 0)
    m.trigger(17, -1, 31, 13, 0)
    m.at(0, 12, 2, -1)
    m.add(10, 22 * 16 + 1, 8 * 16 - 15, 2, 2, 0)
    m.at(9, 25, 9, 2)
    lever = m.at(8, 26, 5)
    zone = m.add(14, 27 * 16 + 14, 4 * 16, 2, 16, 0, -1)
    platform = m.add(6, 27 * 16, 4 * 16, -1)
    m.trigger(13, platform, 16, 0, 0, zone)
    m.trigger(13, platform, 14, 0, 0, zone)
    m.trigger(13, lever, 13, 2, 0, zone)
    m.at(0, 31, 9, -1)
    return m


def boss():
    m = Map(["...........",
             "...........",
             "..A.A.A.A..",
             "...........",
             "..A.A.A.A..",
             "....B......",
             "..A.A.A.A..",
             "...........",
             "..A.A.A.A..",
             "...B.......",
             "...........",
             "...........",
             "...........",
             "..........."])
    m.player(5, 10, 0)
    m.player(6, 10, 1)
    m.trigger(30, -1, 46)
    m.trigger(30, -1, 51)
    m.trigger(30, -1, 2, 28)
    return m


def ending():
    m = Map(["###########",
             "###########",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "#.........#",
             "###########"])
    m.player(4, 4, 0)
    m.player(6, 4, 1)
    m.at(13, 5, 2, 3, -1, -1, 1)
    m.trigger(30, -1, 2, 27)
    return m


def main():
    os.makedirs(OUT, exist_ok=True)
    art = []
    for i, (name, size) in enumerate(sorted(IMAGES.items())):
        colour = ((i * 97 + 40) % 256, (i * 57 + 120) % 256, (i * 151 + 200) % 256)
        art.append((name, png(size[0], size[1], colour)))
    art += [("sound%d.mid" % i, silent_midi()) for i in range(6)]
    maps = [("0.map", hub()), ("1.map", level()), ("13.map", boss()), ("14.map", ending())]
    with open(os.path.join(OUT, "resource0.pak"), "wb") as f:
        f.write(pack(art))
    with open(os.path.join(OUT, "resource1.pak"), "wb") as f:
        f.write(pack([(name, m.bytes()) for name, m in maps]))


if __name__ == "__main__":
    main()
