#!/usr/bin/env python3
"""Writes the data files the game reads into src/main/resources.

Run from the checkout root (or anywhere; paths are taken from this file's place):

    python3 src/main/data/make_data.py

Standard library only. Every run writes the same bytes. FF43D.jad is not touched.

What it makes (art is blank; formats follow the reading code, cited as file:line of the first
commit):
  text_<lang>.txt                 277 strings, one per line (GameScreen.java:443, GameScreen.4.java:123)
  text_<lang>_<page>.txt          label pages gamemodes/controls/about/credits (GameScreen.6.java:143-222)
  data.bin                        the asset table (GameScreen.2.java:764)
  0.dat 1.dat 2.dat               data blocks (GameScreen.3.java:174): tables/font/car layouts,
                                  MIDI, track scene
  <n>.png                         blank sprite sheets named by the image records (GameScreen.3.java:94)
  car_*_texture.png, speed_effect.png, speedNitro_effect.png, nitro_0[1-3].png,
  road.png, verge.png             blank textures
  *.m3g                           placeholders for the M3G stand-in Loader: one line per mesh
  2F2FLowStart.nrf, 2f2fFinishWin.nrf, 2f2fFinishLose.nrf   camera tracks (GameScreen.10.java:343)
"""

import math
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "resources")
LANGS = ["eng", "fre", "itl", "ger", "spn"]


def write(name, data):
    path = os.path.join(RES, name)
    if isinstance(data, str):
        data = data.encode("utf-8")
    with open(path, "wb") as f:
        f.write(data)


# --------------------------------------------------------------------------------------------
# 1. Main text: 277 lines. (text, where the canvas uses it). Unreached indices get "-".
# The loader maps each char to a glyph index (GameScreen.4.java:83); ASCII letters, digits and
# space . , ! ? : ; ' " - ( ) / % $ & + @ # _ map to themselves, so only those are used.
# --------------------------------------------------------------------------------------------
TEXT = {
    0: ("Enable sound?", "boot sound prompt, line 1"),
    1: ("You can change the volume later in Options.", "boot sound prompt, line 2"),
    2: ("Yes", "left soft key; popup button; quit confirm"),
    3: ("No", "right soft key; popup button; quit confirm"),
    7: ("Options", "options menu title; main bar item"),
    8: ("Help", "help menu title; main bar item"),
    9: ("More games", "main bar item (catalog URL)"),
    10: ("Exit", "main bar item; right soft key on the main bar"),
    11: ("Select", "left soft key label"),
    12: ("OK", "popup button; left soft key"),
    13: ("Back", "right soft key label"),
    14: ("Language", "language menu title; options item"),
    15: ("English", "language item, value 0"),
    16: ("Deutsch", "language item, value 3"),
    17: ("Espanol", "language item, value 4"),
    18: ("Francais", "language item, value 1"),
    19: ("Italiano", "language item, value 2"),
    24: ("Reset all progress and cash? This cannot be undone.", "confirm for Reset game"),
    27: ("Game modes", "help item -> text_<lang>_gamemodes.txt"),
    28: ("Controls", "help item; pause item 3"),
    29: ("About", "help item"),
    30: ("Credits", "help item"),
    31: ("Exit the game?", "exit confirm"),
    32: ("Loading...", "loading screen"),
    34: ("Paused", "pause title; queueAlert"),
    36: ("Resume", "pause item 0; right soft key"),
    37: ("Main menu", "main bar title; pause item 4"),
    39: ("Restart", "pause item 1"),
    42: ("Quit this race and go back to the main menu?", "pause quit confirm"),
    65: ("Tip: press 5 or Fire for nitro.", "loading screen text box"),
    70: ("Tuner", "car tab, value 0 (car_tuner)"),
    71: ("Sports", "car tab, value 1 (car_sports)"),
    73: ("Performance", "car tab, value 2 (car_performance)"),
    74: ("Exotic", "car tab, value 3 (car_exotic)"),
    75: ("Tier 1", "tier name (order table): map title, tier 0"),
    76: ("Tier 2", "map title, tier 1"),
    77: ("Tier 3", "map title, tier 2"),
    78: ("Tier 4", "map title, tier 3"),
    79: ("Career", "event menu title; bar item drawn as 'Career (N%)'"),
    82: ("Garage", "garage menu title; bar item"),
    98: ("Congratulations! You have won every tier.", "results, all cups won"),
    99: ("Welcome to the street racing circuit. Win races to earn cash and unlock new tiers.",
         "story script 0 (routeSteps): story text box"),
    102: ("Finish first and stay ahead of the police.", "race script (patrolScript), before the race"),
    103: ("Race over. Back to the garage.", "race script (patrolScript), after the race"),
    104: ("Event complete.", "race script (patrolScript); the reward line follows"),
    105: ("Choose car", "car menu title; garage item"),
    106: ("Customize", "customize menu title; garage item"),
    111: ("You do not have enough cash.", "alert popup"),
    117: ("Busted!", "results title, game mode 5"),
    119: ("OK", "item of the online info menus (rows not drawn)"),
    124: ("Not enough memory to save your settings.", "alert popup"),
    126: ("Community", "online menu title (IPC), bar item"),
    127: ("Rate this game", "online item -> rating list"),
    128: ("1 - Poor", "rating item value 1 (IPC); reply"),
    129: ("2 - Fair", "rating item value 2 (IPC); reply"),
    130: ("3 - Good", "rating item value 3 (IPC); reply"),
    131: ("4 - Very good", "rating item value 4 (IPC); reply"),
    132: ("5 - Excellent", "rating item value 5 (IPC); reply"),
    133: ("You rated the game:", "rating result heading (menu type 22)"),
    135: ("Online play", "sign-in title"),
    136: ("Welcome back", "saved name title"),
    137: ("Play as", "'Play as <name>'"),
    138: ("Play offline", "sign-in second row"),
    139: ("Register", "name entry title"),
    140: ("Name:", "name field label"),
    141: ("Register a new name", "sign-in first row (IPC)"),
    143: ("Password:", "code field label (SPR/CNG)"),
    145: ("Connection failed", "online request failed; sign-in failure title"),
    146: ("Connecting...", "online request waiting for a reply"),
    155: ("No data available.", "empty high score table or stats"),
    156: ("Total:", "popup total line"),
    157: ("Your rank:", "high score table"),
    158: ("You are not ranked yet.", "high score table"),
    159: ("Online", "online menu title (SPR), bar item"),
    160: ("Online", "online menu title (CNG), bar item"),
    161: ("High scores", "online item -> high score table"),
    163: ("Recommended", "recommendations title and item (SPR)"),
    164: ("Recommended", "recommendations item (CNG)"),
    165: ("My stats", "online item (SPR), flag 0x80000000"),
    166: ("1", "rating item value 1 (SPR/CNG); reply"),
    167: ("2", "rating item value 2; reply"),
    168: ("3", "rating item value 3; reply"),
    169: ("4", "rating item value 4; reply"),
    170: ("5", "rating item value 5; reply"),
    171: ("6", "rating item value 6; reply"),
    172: ("7", "rating item value 7; reply"),
    173: ("8", "rating item value 8; reply"),
    174: ("9", "rating item value 9; reply"),
    175: ("10", "rating item value 10; reply"),
    176: ("Send your score to the online high score table?", "score prompt"),
    177: ("You may also like:", "recommendations heading"),
    178: ("No recommendations right now.", "recommendations, empty"),
    179: ("Sign in", "sign-in first row (SPR)"),
    180: ("Log in", "sign-in first row (CNG)"),
    181: ("Could not connect. You can still play offline.", "sign-in failure text"),
    183: ("Rate game", "rating list and result title"),
    184: ("Thank you!", "rating result footer"),
    203: ("Volume", "options item and pause item, 'Volume N'"),
    204: ("Press any key", "intro screen"),
    206: ("Race over", "results title, game mode 6"),
    209: ("Cost:", "'Cost: N' in the garage"),
    213: ("Buy this item?", "confirm popup"),
    214: ("Remove this item?", "confirm popup"),
    215: ("This item is already fitted.", "alert popup"),
    216: ("This car is already selected.", "alert popup"),
    217: ("You finished 1st!", "position 1"),
    218: ("You finished 2nd.", "position 2"),
    219: ("You finished 3rd.", "position 3"),
    220: ("You did not place.", "other positions"),
    223: ("Owned", "garage: current car, fitted item"),
    226: ("None", "upgrade value 0"),
    227: ("Style 1", "upgrade value 1"),
    228: ("Style 2", "upgrade value 2"),
    229: ("Stripes", "upgrade menu title, slot 2"),
    230: ("Spoiler", "upgrade menu title, slot 1"),
    231: ("Decals", "upgrade menu title, slot 3; item"),
    232: ("Paint", "colour menu title, slot 0; item"),
    237: ("Cash: ", "'Cash: N'; reward line"),
    239: ("Race complete", "results title"),
    245: ("Average score:", "stats (menu type 23): avgScore, FF43D's first detail line"),
    246: ("Last played:", "stats: lastPlay, the fifth detail line"),
    247: ("Best rank:", "stats"),
    248: ("High score:", "stats"),
    249: ("Speed", "stat bar 1"),
    250: ("Accel", "stat bar 2"),
    251: ("Grip", "stat bar 3"),
    252: ("Not connected", "high score table"),
    255: ("Colour", "colour swatch items (drawn as a colour bar)"),
    257: ("Drive this car?", "confirm popup"),
    259: ("Notice", "message title"),
    260: ("Reset game", "options item"),
    265: ("Continue", "loading, story and results left soft key"),
    267: ("Cancel", "popup right soft key"),
    268: ("Open the web page for more games? The game may close.", "confirm popup"),
    269: ("Skip", "cutscene right soft key"),
    270: ("Race", "event rows (drawn as the event name)"),
    271: ("Change the language?", "confirm popup"),
    272: ("Done", "rating result left soft key"),
    273: ("Scores", "menu type 21 title"),
    274: ("High scores", "high score and info titles"),
}
for _t in range(4):
    for _e in range(4):
        TEXT[187 + _t * 4 + _e] = ("Race %d-%d" % (_t + 1, _e + 1),
                                   "event name (animationFrames table): event rows, loading screen")

PAGES = {
    "gamemodes": [
        "\\hGame modes",
        "",
        "\\hCareer",
        "Four tiers of four races. Win a race to open the next one. Win all four races of a tier "
        "to open the next tier.",
        "",
        "\\hGarage",
        "Races pay cash. Spend it on paint and decals, and choose the car you "
        "drive.",
        "",
        "\\hPolice",
        "Crashes raise your heat. Keep the heat bars low or the police will catch you.",
        "",
        "\\hNitro",
        "Each race gives you three nitro charges.",
    ],
    "controls": [
        "\\hControls",
        "",
        "\\hMenus",
        "Up, Down or 2, 8: move.",
        "Left, Right or 4, 6: change a value or the main menu page.",
        "Fire, 5 or left soft key: select.",
        "Right soft key: back.",
        "",
        "\\hRace",
        "The car speeds up by itself.",
        "Left, Right or 4, 6: steer.",
        "Down or 8: brake.",
        "Fire or 5: nitro.",
        "0: change the camera.",
        "Up or 2 as the countdown ends: boost start.",
        "Left soft key: pause.",
        "",
        "\\hGarage",
        "1, 3: turn the car. 2: reset the view.",
        "",
        "\\hName entry",
        "0 to 9: letters, press again for the next one.",
        "Left or Clear: delete.",
    ],
    "about": [
        "\\c",
        "\\a",
        "\\n",
        "\\v",
        "",
        "A street racing game for Java ME phones.",
    ],
    "credits": [
        "\\hCredits",
        "\\c",
        "Game design",
        "The design team",
        "",
        "Programming",
        "The programming team",
        "",
        "Art",
        "The art team",
        "",
        "Music and sound",
        "The sound team",
        "",
        "Testing",
        "The test team",
        "",
        "Published by",
        "\\v",
    ],
}

# ASCII chars whose glyph slot holds another character (GameScreen.4.java:84-86).
BAD_CHARS = set("*<=>[]^`{|}~")


def text_files():
    lines = []
    for i in range(277):
        s = TEXT.get(i, ("-", ""))[0]
        assert all(32 <= ord(c) < 127 and c not in BAD_CHARS and c != "\\" for c in s), (i, s)
        lines.append(s)
    body = "".join(s + "\n" for s in lines)
    assert body.count("\n") == 277
    for lang in LANGS:
        write("text_%s.txt" % lang, body)
    for page, rows in PAGES.items():
        assert len(rows) <= 128
        for s in rows:
            assert all(32 <= ord(c) < 127 and c not in BAD_CHARS for c in s), s
        page_body = "".join(s + "\n" for s in rows)
        for lang in LANGS:
            write("text_%s_%s.txt" % (lang, page), page_body)


# --------------------------------------------------------------------------------------------
# 2. PNG files (blank: one flat colour).
# --------------------------------------------------------------------------------------------
def png(w, h, rgba):
    r, g, b, a = rgba
    if a == 255:
        ctype, px = 2, bytes((r, g, b))
    else:
        ctype, px = 6, bytes((r, g, b, a))
    raw = b"".join(b"\x00" + px * w for _ in range(h))

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, ctype, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


GREY = (128, 128, 128, 255)
CLEAR = (0, 0, 0, 0)
WHITE = (255, 255, 255, 255)

# --------------------------------------------------------------------------------------------
# 3. The asset table (data.bin) and the data blocks.
# Entry = 32 bits, HI = bits 31-16, LO = bits 15-0 (GameScreen.2.java:764-805).
# --------------------------------------------------------------------------------------------
TABLE = {}  # entry index -> 32-bit value; the 'what' arguments below only document


def put(i, hi, lo, what=None):
    assert i not in TABLE, "table slot %d used twice" % i
    assert -32768 <= hi <= 65535 and -32768 <= lo <= 65535
    TABLE[i] = ((hi & 0xFFFF) << 16) | (lo & 0xFFFF)


def put_int(i, value, what=None):
    assert i not in TABLE, "table slot %d used twice" % i
    TABLE[i] = value & 0xFFFFFFFF


# Image record R (2 entries): [R].HI image slot 0..28, [R].LO ref count 0, [R+1].LO PNG number.
# GameScreen.3.java:94-111. PNG number = slot here.
IMAGES = []  # (record id, slot, w, h, colour, what)


def image(rec, slot, w, h, colour, what):
    put(rec, slot, 0, "image record: /%d.png (%s)" % (slot, what))
    put(rec + 1, 0, slot)
    IMAGES.append((rec, slot, w, h, colour, what))


# Sprite record S (4 entries): [S] x/y offset, [S+1] width/height, [S+2].HI image record,
# [S+2].LO source x, [S+3].HI source y (GameScreen.3.java:229-237).
def sprite(s, rec, w, h, what, xoff=0, yoff=0, sx=0, sy=0):
    put(s, xoff, yoff, "sprite: " + what)
    put(s + 1, w, h)
    put(s + 2, rec, sx)
    put(s + 3, sy, 0)
    sheet = [im for im in IMAGES if im[0] == rec][0]
    assert sx + w <= sheet[2] and sy + h <= sheet[3], (s, what)


# Blob record D (1 entry): [D].HI = .dat id, [D].LO = ref count 0 (GameScreen.3.java:174-205).
def blob(d, dat_id):
    put(d, dat_id, 0, "blob record: /%d.dat" % dat_id)


# Data asset A (2 entries): [A] byte offset in the block, [A+1].HI length, [A+1].LO blob record
# (GameScreen.15.java:179-204).
def asset(a, d, offset, length, what):
    put_int(a, offset, "data: " + what)
    put(a + 1, length, d)


# ---- image records and sprites --------------------------------------------------------------
def sprites():
    image(0, 0, 64, 96, CLEAR, "story portrait")
    image(6, 1, 240, 96, GREY, "story text box")
    image(12, 2, 128, 128, CLEAR, "car decals")
    image(84, 3, 176, 32, CLEAR, "language labels")
    image(136, 4, 136, 64, CLEAR, "HUD")
    image(284, 5, 96, 32, CLEAR, "menu icons")
    image(330, 6, 240, 320, GREY, "menu background")
    image(336, 7, 240, 320, GREY, "tier map background")
    image(348, 8, 64, 384, GREY, "sky backdrop")
    image(372, 9, 240, 320, GREY, "intro screen")
    image(382, 10, 128, 64, GREY, "logos")
    image(392, 11, 240, 24, GREY, "language picker strip")
    image(398, 12, 16, 24, GREY, "wait icon")
    image(558, 13, 16, 16, WHITE, "font sheet")

    # Story text box: script opcode -1 names sprite 2; GS10:182-183 draw 8 then 2 at (0,16).
    sprite(2, 0, 64, 96, "story portrait (GS10:183, GS15:277 scripts)")
    sprite(8, 6, 240, 96, "story box background (GS10:182)")
    # Car decals, drawn at (0,0) into the 128x128 car texture (CarRenderer.java:610-631, 768).
    for s in (14, 18, 24, 28, 34, 38, 44, 48):
        sprite(s, 12, 128, 128, "car decal (CarRenderer.java:615)")
    # Per-language race labels (GS15:261-266; roles by field order in GS9:97-102).
    for lang, base in (("eng", 60), ("fre", 86), ("ger", 112), ("itl", 234), ("spn", 260)):
        sprite(base + 0, 84, 176, 24, lang + " 'wrong way' (GS9:121)")
        sprite(base + 4, 84, 96, 32, lang + " 'go' (GS9:150)")
        sprite(base + 8, 84, 28, 9, lang + " 'position' label (GS9:308)")
        sprite(base + 12, 84, 46, 9, lang + " 'lap' label (GS9:315)")
        sprite(base + 16, 84, 124, 24, lang + " 'finish' (GS9:712)")
        sprite(base + 20, 84, 124, 24, lang + " 'finish' alternative (GS9:710)")
    # HUD (GS9:107-345, GS7:509-556, GS10:803).
    for s in (138, 146, 158, 214):
        sprite(s, 136, 16, 16, "HUD icon (preloaded GS7:513-556)")
    for s in (142, 154, 210):
        sprite(s, 136, 18, 14, "heat bar frame (GS9:298-304)")
    sprite(150, 136, 16, 10, "bottom bar icon (GS9:241, GS10:803)")
    for d, s in enumerate((198, 194, 190, 186, 182, 178, 174, 170, 166, 162)):
        sprite(s, 136, 7, 9, "digit %d (GS7:537-546)" % d)
    sprite(202, 136, 6, 4, "nitro charge (GS9:266)")
    sprite(206, 136, 136, 60, "HUD panel (GS9:246)")
    for n, s in ((1, 228), (2, 224), (3, 220)):
        sprite(s, 136, 64, 64, "countdown %d (GS15:267, GS9:165)" % n)
    # Menus (GS5:145-415, GS7:238-296, CarRenderer.java:965-970).
    sprite(286, 284, 96, 32, "'locked' banner (GS5:411)")
    sprite(298, 284, 12, 12, "tier 1 done marker (GS5:158)", 16, 57)
    sprite(290, 284, 12, 12, "tier 2 done marker (GS5:160)", 41, 58)
    sprite(302, 284, 12, 12, "tier 3 done marker (GS5:162)", 70, 71)
    sprite(294, 284, 12, 12, "tier 4 done marker (GS5:165)", 95, 80)
    sprite(306, 284, 10, 10, "event: next (GS7:291)")
    sprite(310, 284, 10, 10, "event: locked (GS7:294)")
    sprite(314, 284, 10, 10, "event: won (GS7:289)")
    sprite(318, 284, 12, 12, "tier cursor (GS5:168-180)")
    sprite(322, 284, 12, 12, "right arrow (GS5:195, GS7:239)")
    sprite(326, 284, 12, 12, "left arrow (GS5:194, GS7:238)")
    sprite(332, 330, 240, 320, "menu background (GS5:150)")
    sprite(338, 336, 240, 320, "tier map (GS5:154)")
    # Sky backdrops named by LevelData.select (GS11:293-355), tiled 64 wide (GS14:414).
    for s, kind in ((350, "la"), (356, "sf"), (362, "br"), (344, "m")):
        sprite(s, 348, 64, 384, "sky backdrop, %s (GS11 LevelData, GS14:414)" % kind)
    # Boot and intro (GS3:537-597, GS7:97, GS15:368).
    sprite(368, 372, 240, 320, "intro screen (GS7:97)")
    sprite(374, 382, 128, 64, "logo (GS3:592)")
    sprite(378, 382, 128, 64, "splash logo (GS3:562)")
    sprite(388, 382, 128, 64, "logo (GS3:595)")
    sprite(384, 392, 240, 24, "language picker strip (GS3:574)")
    sprite(394, 398, 16, 24, "wait icon (GS3:553, GS7:376, GS9:605, GS15:368)")


# ---- font (canvas: painter.start(548) GS14:491; reader: Actor.2:526 loadFont, Actor.java:859
# lineHeight, Actor.4:807 findNearestNode, Actor.4:842 drawString, Actor.2:679 measureText) -----
FONT_GLYPHS = 143
GLYPH_W = 1      # drawn 2*w wide, advance w + 8 (Actor.4:876-882, Actor.2:690-693)
GLYPH_H = 4      # drawn 2*h high
LINE_H = 8       # lineHeight = [548].LO + 2


def font_record():
    put(548, 0, LINE_H - 2, "font record (painter.start(548)): LO = line height - 2")
    put(549, 0, 550)                               # [549].LO = colour list
    put(550, 1, 552, "font colour list: 1 entry")  # count, entry 0
    put(551, 0, 0)
    put(552, 255, 255, "font colour variant: r, g")  # r, g
    put(553, 255, 554)                             # b, sprite
    sprite(554, 558, 16, 16, "font sheet (drawString: [S+2].HI = image record)")


def glyph_table():
    b = bytearray(6 + 10 * FONT_GLYPHS)
    struct.pack_into(">H", b, 0, FONT_GLYPHS)
    for c in range(FONT_GLYPHS):
        o = 6 + 10 * c
        # +2,+3 y offset (BE), +4 width, +5 height, +6,+7 source x (BE), +8,+9 source y (BE);
        # all glyphs use the top-left cell of the blank sheet.
        blank = c in (0, 32, 61, 62, 142)  # unused, space, the two break hints, no-break space
        b[o + 4] = 0 if blank else GLYPH_W
        b[o + 5] = GLYPH_H
    return bytes(b)


# ---- sine and exp tables (GameScreen.11.java:775-810, GameScreen.4.java:226-258) ------------
def sine_table():
    # 256 entries per turn, 1.0 = 16384: sinFixed/cosFixed and the unit vectors use 14 bits.
    return b"".join(struct.pack("<h", int(round(16384 * math.sin(2 * math.pi * i / 256))))
                    for i in range(256))


def exp_table():
    # cosineTable[k] = 65536 * exp(-k/16): expFixed(x) = 65536 * exp(x / 4096) for x <= 0,
    # used as 'v * expFixed(-dt * rate) >> 16' (GameEngine.java:1226-1917).
    return b"".join(struct.pack("<i", int(round(65536 * math.exp(-k / 16.0)))) for k in range(256))


# ---- car layout: 18 records (CarRenderer.java:475-533, Entity.java:135-192) -----------------
def car_layout():
    # Values /1024 world units, stored (x, y, z) with y forward and z up (read as x, z, -y).
    out = []

    def rec(kind, *vals):
        out.append(kind)
        out.extend(vals)

    for x, y in ((-819, 1229), (819, 1229), (-819, -1229), (819, -1229)):
        rec(1, 358, x, y, 358)            # wheel: radius, x, y, z
    for x, y in ((-614, 1843), (614, 1843), (-614, -1843), (614, -1843)):
        rec(2, 256, x, y, 512)            # lamp: size, x, y, z
    rec(3, 0, 0, 512)                     # centre
    for x in (-307, 307):
        rec(4, x, -1946, 307)             # nitro flames
    for x, y, z in ((-922, 1024, 614), (922, 1024, 614), (-922, 0, 614), (922, 0, 614),
                    (-922, -1024, 614), (922, -1024, 614), (0, 0, 1024)):
        rec(5, x, y, z)                   # speed streaks
    assert len(out) == 80
    return struct.pack("<80h", *out)


# ---- MIDI (Actor.5.java:97-145: bytes handed to Manager.createPlayer, "audio/midi") ----------
def midi(notes, program):
    ev = bytearray(b"\x00\xff\x51\x03\x07\xa1\x20")       # tempo 120 bpm
    ev += bytes((0x00, 0xC0, program))
    for note, ticks in notes:
        ev += bytes((0x00, 0x90, note, 0x64))
        ev += bytes((0x80 | (ticks >> 7), ticks & 0x7F)) if ticks > 127 else bytes((ticks,))
        ev += bytes((0x80, note, 0x40))
    ev += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev))


# ---- track scene, route and scenery (one loop serves every event) ---------------------------
RADIUS = 80          # world units
POINTS = 30          # distinct samples around the loop
HALF_WIDTH = 1280    # raw units (1/256 world unit): road 10 units wide
VERGE = 768          # verge strip width, raw units
TEX_REPEAT = 1024    # texture length, raw units


def loop_points():
    pts = []
    for i in range(POINTS):
        t = 2 * math.pi * i / POINTS
        # World X, Z (M3G); raw spline x = 256 X, raw y = -256 Z (GameScreen.13.java:268-276).
        pts.append((RADIUS * math.cos(t), -RADIUS * math.sin(t)))
    return pts


def track_scene():
    """Spline stream read by loadSplines (GameScreen.13.java:39-440)."""
    b = bytearray()
    sh = lambda *v: b.extend(struct.pack("<%dh" % len(v), *v))
    tex = ["road.png", "verge.png"]
    sh(len(tex))
    for name in tex:
        b.append(len(name))
        b.extend(name.encode("ascii"))
    sh(1, 1, 1)                           # polys, top segments, bottom segments
    sh(0, 0, TEX_REPEAT)                  # poly 0: texture, (unused), texture length
    sh(1, 1)                              # one top and one bottom segment
    sh(VERGE, 0, 1, 0, TEX_REPEAT)        # top: outward, up, texture, (unused), length
    sh(-VERGE, 0, 1, 0, TEX_REPEAT)       # bottom: the same on the other edge
    samples = POINTS + 3                  # 33 = 8 strips of 5 samples sharing ends
    strips = (samples - 1) // 4
    # Mesh slots: centre, top, bottom per strip, and at least one per ground triangle (2 per
    # sample step), as drawMeshes takes the player's triangle as a slot (GameScreen.14.java:437).
    sh(max(strips * 3, 2 * (samples - 1)), 1)   # mesh slots, sections
    sh(0, 1, 1, 0, 0)                     # section: first poly, variants, 1 spline: start 0, variant 0
    sh(samples, 5)                        # samples, samples per strip (must be 5)
    pts = loop_points()
    # The last three samples repeat sample 0: computeStripOffsets overwrites them with it.
    for i in range(samples):
        X, Z = pts[i] if i < POINTS else pts[0]
        b.extend(struct.pack("<iii", int(round(256 * X)), int(round(-256 * Z)), 0))
        sh(HALF_WIDTH, 0)
    return bytes(b)


def route():
    """Racing line read by loadVertexTables (GameScreen.11.java:712-740): count, count x (x, y,
    angle), then the second line the same way. x = 16 X, y = -16 Z (stored negated, so the car
    gets posZ = 16 Z << 4); angle a: the car heads along (-cos a, sin a) in (X, Z)
    (GameEngine.java:854 heading = a + 16384)."""
    pts = loop_points()
    words = []
    for i, (X, Z) in enumerate(pts):
        nX, nZ = pts[(i + 1) % POINTS]
        a = int(round(math.atan2(nZ - Z, -(nX - X)) * 32768 / math.pi)) & 0xFFFF
        words += [int(round(16 * X)), int(round(-16 * Z)), a - 65536 if a >= 32768 else a]
    one = struct.pack("<h", POINTS) + struct.pack("<%dh" % len(words), *words)
    return one + one


def scenery():
    """Object table read by loadSkeleton (GameScreen.12.java:133-185): count, per object a mesh
    number (into <set>_buildings.m3g) and x, y, z, rotation as int32 (1/256 units, 24-bit turn),
    then a pair count (0)."""
    objs = [(0, 110, 0), (1, 0, 110), (2, -110, 0), (3, 0, -110)]
    b = struct.pack("<h", len(objs))
    for mesh, X, Z in objs:
        b += struct.pack("<hiiii", mesh, 256 * X, 0, 256 * Z, 0)
    return b + struct.pack("<h", 0)


OBJECT_MESHES = 4

# Track ids: LevelData.select gives posX (the level id, GS13:45 maps it to the spline stream) and
# posZ (GS11:293-355); the spline ids come from GameScreen.13.java:45-65.
TRACK_SETS = [
    # (set, spline ids, posZ ids = scenery, posX ids = level = route)
    ("br", (449, 451, 453, 463), (455, 457, 459, 461), (465, 467, 469, 471)),
    ("la", (474, 476, 478, 488), (480, 482, 484, 486), (490, 492, 494, 496)),
    ("m", (499, 501, 503, 513), (505, 507, 509, 511), (515, 517, 519, 521)),
    ("sf", (524, 526, 528, 538), (530, 532, 534, 536), (540, 542, 544, 546)),
]


def block(data):
    return struct.pack(">i", len(data)) + data


def data_blocks():
    # Block 0: tables, car layouts and font glyphs.
    blob(439, 0)
    parts = [("sine", sine_table()), ("exp", exp_table()), ("layout", car_layout()),
             ("glyphs", glyph_table())]
    off, b0 = {}, b""
    for name, data in parts:
        off[name] = len(b0)
        b0 += data
    asset(446, 439, off["sine"], 512, "sine table, 256 LE shorts (GS11:775 loadShortTable)")
    asset(440, 439, off["exp"], 1024, "exp table, 256 LE ints (GS11:793 loadIntTable)")
    for a, car in ((423, "tuner"), (425, "police SUV"), (427, "sports"), (433, "performance"),
                   (435, "exotic")):
        asset(a, 439, off["layout"], 160, "car layout, %s (CarRenderer.java:308-321)" % car)
    for a, car in ((645, "tuner"), (647, "police SUV"), (649, "sports"), (653, "performance"),
                   (655, "exotic")):
        asset(a, 439, off["layout"], 160, "car layout, %s (Actor build: Entity.java:104-118)" % car)
    asset(663, 439, off["glyphs"], len(parts[3][1]), "font glyph table (Actor.2.java:535)")
    write("0.dat", block(b0))

    # Block 1: sounds.
    blob(419, 1)
    s417 = midi([(72, 48)], 0)
    s420 = midi([(60, 96), (64, 96), (67, 96), (72, 192)], 0)
    asset(417, 419, 0, len(s417), "MIDI effect (GS9:454, GameEngine.java:190)")
    asset(420, 419, len(s417), len(s420), "MIDI music (GS14:529, GS8:274-290)")
    write("1.dat", block(s417 + s420))

    # Block 2: the track.
    blob(448, 2)
    spl, sce, rte = track_scene(), scenery(), route()
    o_sce, o_rte = len(spl), len(spl) + len(sce)
    for name, splines, posz, posx in TRACK_SETS:
        for v in range(4):
            asset(splines[v], 448, 0, len(spl), "track scene, %s (GS13:45-70)" % name)
            asset(posz[v], 448, o_sce, len(sce), "scenery objects, %s (posZ; GS12:133)" % name)
            asset(posx[v], 448, o_rte, len(rte), "route, %s (posX = level; GS11:712)" % name)
    write("2.dat", block(spl + sce + rte))


def data_bin():
    n = max(TABLE) + 1
    ints = [TABLE.get(i, 0) for i in range(n)]
    body = struct.pack(">%dI" % n, *ints)
    write("data.bin", struct.pack(">i", len(body)) + body)


# --------------------------------------------------------------------------------------------
# 4. Textures, models and camera tracks.
# --------------------------------------------------------------------------------------------
def textures():
    for rec, slot, w, h, colour, what in IMAGES:
        write("%d.png" % slot, png(w, h, colour))
    for car in ("tuner", "sports", "performance", "exotic"):
        write("car_%s_texture.png" % car, png(128, 128, GREY))   # drawn into a 128x128 buffer
    for name in ("speed_effect", "speedNitro_effect", "nitro_01", "nitro_02", "nitro_03"):
        write(name + ".png", png(32, 32, CLEAR))
    write("road.png", png(32, 32, (96, 96, 96, 255)))
    write("verge.png", png(32, 32, (144, 144, 144, 255)))


def models():
    def m3g(name, meshes):
        write(name, "".join(m + "\n" for m in meshes))

    for car in ("tuner", "sports", "performance", "exotic", "police_suv"):
        m3g("car_%s.m3g" % car, ["%s_damage_%d" % (car, d) for d in range(3)])
    m3g("wheel.m3g", ["wheel"])
    m3g("lights.m3g", ["brake_light", "front_light", "siren_flash"])
    m3g("wings.m3g", ["wing_car%d_%d" % (c, s) for c in range(5) for s in (1, 2)])
    for s in ("la", "sf", "br", "m"):
        m3g("%s_buildings.m3g" % s, ["%s_building_%d" % (s, i) for i in range(OBJECT_MESHES)])
    for s in ("la", "desert", "sf", "prairie", "br", "swamp", "m"):
        m3g("%s_objects.m3g" % s, ["%s_object_%d" % (s, i) for i in range(OBJECT_MESHES)])


def nrf(duration, cam_keys, rot, fov=80):
    """Camera track (GameScreen.10.java:343-445), LE words: 0, duration, extra count, then three
    tracks (count, count x (time, x, y, z)): camera offset, rotation, scale (z = 65536 / fov),
    then actor count and index count (both 0: the cars keep their places)."""
    w = [0, duration, 0]
    w += [len(cam_keys)]
    for k in cam_keys:
        w += list(k)
    w += [1, 0] + list(rot)
    w += [1, 0, 0, 0, 65536 // fov]
    w += [0, 0]
    return struct.pack("<%dh" % len(w), *w)


def camera_tracks():
    # Offsets are in 1/256 units around the player car: -y is up, +z is in front of it.
    write("2F2FLowStart.nrf", nrf(3000, [(0, 0, -768, 2560), (3000, 0, -640, 1536)], (1820, 0, 0)))
    write("2f2fFinishWin.nrf", nrf(4000, [(0, 0, -512, 1536), (4000, 0, -768, 2560)], (1820, 0, 0)))
    write("2f2fFinishLose.nrf", nrf(4000, [(0, 0, -768, -2048), (4000, 0, -1024, -3072)],
                                    (1820, -32768, 0)))


def main():
    os.makedirs(RES, exist_ok=True)
    text_files()
    sprites()
    font_record()
    data_blocks()
    data_bin()
    textures()
    models()
    camera_tracks()


if __name__ == "__main__":
    main()
