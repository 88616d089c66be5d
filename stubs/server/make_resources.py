#!/usr/bin/env python3
"""Writes the generated JAR resources of src/main/resources (run from the project root or anywhere):
countryCodes.xx (DataOutputStream.writeUTF records "MCC ISO FLG Name" from countryCodes.txt),
countryOrder (CRLF lines "locale;i;j;...;": 1-based indexes, the locale's own countries first)
and the placeholder PNG images."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "..", "src", "main", "resources")
ORDER = {"en-US": ["US", "CA"], "en-GB": ["GB"], "fi-FI": ["FI", "SE"], "de-DE": ["DE", "AT", "CH"],
         "ru-RU": ["RU"], "zh-CN": ["CN", "HK"]}

def country_files():
    rows = [l.split(None, 3) for l in open(os.path.join(HERE, "countryCodes.txt"), encoding="utf-8")
            if l.strip() and not l.startswith("#")]
    with open(os.path.join(OUT, "countryCodes.xx"), "wb") as f:
        for mcc, iso, flag, name in rows:
            data = ("%-3s %-2s %-3s %s" % (mcc, iso, flag, name.strip())).encode("utf-8")
            f.write(struct.pack(">H", len(data)) + data)
    with open(os.path.join(OUT, "countryOrder"), "wb") as f:
        for locale, first in ORDER.items():
            idx = [i + 1 for iso in first for i, r in enumerate(rows) if r[1] == iso]
            idx += [i + 1 for i in range(len(rows)) if i + 1 not in idx]
            f.write((locale + ";" + "".join("%d;" % i for i in idx) + "\r\n").encode("ascii"))

def png(name, w, h, pixel):
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def images():
    png("s40_backgr_240x248.png", 240, 248, lambda x, y: (255, 255, 255, 255))
    png("listfocus.png", 8, 8, lambda x, y: (190, 215, 250, 255))
    grey = lambda x, y: (120, 120, 120, 255)
    png("s40_scroll_bar_top.png", 5, 3, grey)
    png("s40_scroll_bar_middle.png", 5, 6, grey)
    png("s40_scroll_bar_bottom.png", 5, 3, grey)
    arrow = lambda right: lambda x, y: (60, 60, 60, 255) if abs(y - 5) <= (6 - x if right else x) * 5 // 6 else (0, 0, 0, 0)
    png("arrow_left.png", 7, 11, arrow(False))
    png("arrow_right.png", 7, 11, arrow(True))
    for name, rgb in {"nokiasearch": (18, 65, 145), "yahoo": (110, 40, 160), "yandex": (220, 40, 30),
                      "baidu": (40, 90, 220), "msn": (30, 140, 60), "category": (110, 110, 110)}.items():
        dark = tuple(c // 2 for c in rgb)
        png("icon_%s.png" % name, 24, 24,
            lambda x, y, rgb=rgb, dark=dark: (dark if x in (0, 23) or y in (0, 23) else rgb) + (255,))

if __name__ == "__main__":
    country_files()
    images()
