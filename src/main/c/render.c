/* Drawing the screen into RGBA pixels with a bitmap font held here.
 * The font: printable ASCII, 5 columns x 9 rows per glyph (rows 0-6 above the baseline, 7-8
 * descenders), one byte per row, bit 4 the leftmost column. At font size 14 a cell is 10 x 12
 * pixels; a font column is drawn 2 pixels wide there. Scaled glyphs keep even strokes: each font
 * pixel is a stroke-sized block placed at its scaled position. */
#include "huorn.h"
#include <stdlib.h>
#include <string.h>

static const uint8_t font[96][9] = {
    {0,0,0,0,0,0,0,0,0},{4,4,4,4,4,0,4,0,0},{10,10,10,0,0,0,0,0,0},{10,10,31,10,31,10,10,0,0},  /* 32-35 */
    {4,15,20,14,5,30,4,0,0},{24,25,2,4,8,19,3,0,0},{12,18,20,8,21,18,13,0,0},{4,4,8,0,0,0,0,0,0},  /* 36-39 */
    {2,4,8,8,8,4,2,0,0},{8,4,2,2,2,4,8,0,0},{0,4,21,14,21,4,0,0,0},{0,4,4,31,4,4,0,0,0},  /* 40-43 */
    {0,0,0,0,0,12,12,4,8},{0,0,0,31,0,0,0,0,0},{0,0,0,0,0,12,12,0,0},{0,1,2,4,8,16,0,0,0},  /* 44-47 */
    {14,17,19,21,25,17,14,0,0},{4,12,4,4,4,4,14,0,0},{14,17,1,2,4,8,31,0,0},{31,2,4,2,1,17,14,0,0},  /* 48-51 */
    {2,6,10,18,31,2,2,0,0},{31,16,30,1,1,17,14,0,0},{6,8,16,30,17,17,14,0,0},{31,1,2,4,8,8,8,0,0},  /* 52-55 */
    {14,17,17,14,17,17,14,0,0},{14,17,17,15,1,2,12,0,0},{0,12,12,0,12,12,0,0,0},{0,12,12,0,12,12,4,8,0},  /* 56-59 */
    {2,4,8,16,8,4,2,0,0},{0,0,31,0,31,0,0,0,0},{8,4,2,1,2,4,8,0,0},{14,17,1,2,4,0,4,0,0},  /* 60-63 */
    {14,17,1,13,21,21,14,0,0},{14,17,17,31,17,17,17,0,0},{30,17,17,30,17,17,30,0,0},{14,17,16,16,16,17,14,0,0},  /* 64-67 */
    {28,18,17,17,17,18,28,0,0},{31,16,16,30,16,16,31,0,0},{31,16,16,30,16,16,16,0,0},{14,17,16,23,17,17,15,0,0},  /* 68-71 */
    {17,17,17,31,17,17,17,0,0},{14,4,4,4,4,4,14,0,0},{7,2,2,2,2,18,12,0,0},{17,18,20,24,20,18,17,0,0},  /* 72-75 */
    {16,16,16,16,16,16,31,0,0},{17,27,21,21,17,17,17,0,0},{17,17,25,21,19,17,17,0,0},{14,17,17,17,17,17,14,0,0},  /* 76-79 */
    {30,17,17,30,16,16,16,0,0},{14,17,17,17,21,18,13,0,0},{30,17,17,30,20,18,17,0,0},{15,16,16,14,1,1,30,0,0},  /* 80-83 */
    {31,4,4,4,4,4,4,0,0},{17,17,17,17,17,17,14,0,0},{17,17,17,17,17,10,4,0,0},{17,17,17,21,21,21,10,0,0},  /* 84-87 */
    {17,17,10,4,10,17,17,0,0},{17,17,10,4,4,4,4,0,0},{31,1,2,4,8,16,31,0,0},{14,8,8,8,8,8,14,0,0},  /* 88-91 */
    {0,16,8,4,2,1,0,0,0},{14,2,2,2,2,2,14,0,0},{4,10,17,0,0,0,0,0,0},{0,0,0,0,0,0,0,31,0},  /* 92-95 */
    {8,4,2,0,0,0,0,0,0},{0,0,14,1,15,17,15,0,0},{16,16,22,25,17,17,30,0,0},{0,0,14,16,16,17,14,0,0},  /* 96-99 */
    {1,1,13,19,17,17,15,0,0},{0,0,14,17,31,16,14,0,0},{6,9,8,28,8,8,8,0,0},{0,0,15,17,17,15,1,17,14},  /* 100-103 */
    {16,16,22,25,17,17,17,0,0},{4,0,12,4,4,4,14,0,0},{2,0,6,2,2,2,2,18,12},{16,16,18,20,24,20,18,0,0},  /* 104-107 */
    {12,4,4,4,4,4,14,0,0},{0,0,26,21,21,21,21,0,0},{0,0,22,25,17,17,17,0,0},{0,0,14,17,17,17,14,0,0},  /* 108-111 */
    {0,0,30,17,17,30,16,16,16},{0,0,15,17,17,15,1,1,1},{0,0,22,25,16,16,16,0,0},{0,0,15,16,14,1,30,0,0},  /* 112-115 */
    {8,8,28,8,8,9,6,0,0},{0,0,17,17,17,19,13,0,0},{0,0,17,17,17,10,4,0,0},{0,0,17,17,21,21,10,0,0},  /* 116-119 */
    {0,0,17,10,4,10,17,0,0},{0,0,17,17,17,15,1,17,14},{0,0,31,2,4,8,31,0,0},{2,4,4,8,4,4,2,0,0},  /* 120-123 */
    {4,4,4,4,4,4,4,4,4},{8,4,4,2,4,4,8,0,0},{0,0,8,21,2,0,0,0,0},{31,17,17,17,17,17,31,0,0},  /* 124-127 */
};

/* glyph numbers: 0-94 ASCII 32-126, 95 placeholder box, 96-111 box drawing (bits up, down, left,
 * right), 112 full block, 113 upper half, 114 lower half, 115 shade */
enum { G_BOX = 95, G_LINES = 96, G_FULL = 112, G_UPPER, G_LOWER, G_SHADE, NGLYPH };
enum { UP = 1, DN = 2, LF = 4, RT = 8 };

/* box drawing U+2500..U+256F: light, heavy, double and rounded all drawn alike; 0 = not drawn */
static uint8_t box_bits(uint32_t c) {
    static const struct { uint16_t cp; uint8_t bits; } map[] = {
        {0x2500, LF | RT}, {0x2501, LF | RT}, {0x2502, UP | DN}, {0x2503, UP | DN}, {0x250c, DN | RT},
        {0x250f, DN | RT}, {0x2510, DN | LF}, {0x2513, DN | LF}, {0x2514, UP | RT}, {0x2517, UP | RT},
        {0x2518, UP | LF}, {0x251b, UP | LF}, {0x251c, UP | DN | RT}, {0x2523, UP | DN | RT},
        {0x2524, UP | DN | LF}, {0x252b, UP | DN | LF}, {0x252c, DN | LF | RT}, {0x2533, DN | LF | RT},
        {0x2534, UP | LF | RT}, {0x253b, UP | LF | RT}, {0x253c, 15}, {0x254b, 15}, {0x2550, LF | RT},
        {0x2551, UP | DN}, {0x2554, DN | RT}, {0x2557, DN | LF}, {0x255a, UP | RT}, {0x255d, UP | LF},
        {0x2560, UP | DN | RT}, {0x2563, UP | DN | LF}, {0x2566, DN | LF | RT}, {0x2569, UP | LF | RT},
        {0x256c, 15}, {0x256d, DN | RT}, {0x256e, DN | LF}, {0x256f, UP | LF}, {0x2570, UP | RT}};
    for (size_t i = 0; i < sizeof map / sizeof map[0]; i++) if (map[i].cp == c) return map[i].bits;
    return 0;
}

static int glyph_of(uint32_t c) {
    if (c >= 32 && c < 127) return c - 32;
    if (c >= 0x2500 && c <= 0x257f) { int b = box_bits(c); return b ? G_LINES + b : G_BOX; }
    switch (c) {
    case 0xa0: case 0x2002: case 0x2003: case 0x2009: return 0;
    case 0x2018: case 0x2019: case 0xb4: return '\'' - 32;
    case 0x201c: case 0x201d: return '"' - 32;
    case 0x2010: case 0x2013: case 0x2014: case 0x2212: case 0x23ba: case 0x23bb: case 0x23bc:
    case 0x23bd: return '-' - 32;
    case 0x2022: case 0xb7: case 0x25cf: return '*' - 32;
    case 0x2026: return '.' - 32;
    case 0x2588: return G_FULL;
    case 0x2580: return G_UPPER;
    case 0x2584: return G_LOWER;
    case 0x2591: case 0x2592: case 0x2593: return G_SHADE;
    }
    return G_BOX;
}

/* Builds one mask per glyph at the cell size of this font size. */
int render_init(Term *t, float font_size) {
    if (!(font_size > 1 && font_size < 200)) font_size = 14;
    int cw = t->cw = (int)(10 * font_size / 14 + 0.5f), ch = t->chh = (int)(12 * font_size / 14 + 0.5f);
    if (cw < 4) cw = t->cw = 4;
    if (ch < 6) ch = t->chh = 6;
    uint8_t *m = t->glyphs = calloc((size_t)NGLYPH * cw * ch, 1);
    if (!m) return -1;
    float kx = (cw - 2) / 5.0f, ky = (ch - 2) / 9.0f;   /* pixels per font column and row */
    if (kx < 1) kx = 1;                                  /* tiny cells clip rather than squash */
    if (ky < 1) ky = 1;
    int sw = kx < 1.5f ? 1 : (int)(kx + 0.5f);           /* stroke width and height */
    int sh = ky < 1.5f ? 1 : (int)(ky + 0.5f);
    for (int g = 0; g <= G_BOX; g++, m += cw * ch)
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 5; c++) {
                if (!(font[g][r] & (16 >> c))) continue;
                int x0 = 1 + (int)(c * kx), y0 = 1 + (int)(r * ky);
                for (int y = y0; y < y0 + sh && y < ch; y++)
                    for (int x = x0; x < x0 + sw && x < cw; x++) m[y * cw + x] = 1;
            }
    int mx = (cw - sw) / 2, my = (ch - sh) / 2;  /* where box lines cross */
    for (int b = 0; b < 16; b++, m += cw * ch)
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++) {
                int vert = x >= mx && x < mx + sw, hor = y >= my && y < my + sh;
                m[y * cw + x] = (vert && (((b & UP) && y <= my) || ((b & DN) && y >= my))) ||
                                (hor && (((b & LF) && x <= mx) || ((b & RT) && x >= mx)));
            }
    for (int g = G_FULL; g < NGLYPH; g++, m += cw * ch)
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++)
                m[y * cw + x] = g == G_FULL || (g == G_UPPER && y < ch / 2) ||
                                (g == G_LOWER && y >= ch / 2) || (g == G_SHADE && (x + y) % 2 == 0);
    return 0;
}

/* ---- colours ---- */

#define DEFAULT_FG 0xd0d0d0u
#define BRIGHT_FG 0xffffffu
#define DEFAULT_BG 0x0c0c14u  /* very dark, blue above red */

static const uint32_t ansi16[16] = {
    0x000000, 0xcd3131, 0x0dbc79, 0xe5e510, 0x2472c8, 0xbc3fbc, 0x11a8cd, 0xe5e5e5,
    0x666666, 0xf14c4c, 0x23d18b, 0xf5f543, 0x3b8eea, 0xd670d6, 0x29b8db, 0xffffff};

static uint32_t rgb_of(uint32_t c, int fg, int bold) {
    if (c & COL_RGB) return c & 0xffffff;
    if (c == COL_DEFAULT) return fg ? (bold ? BRIGHT_FG : DEFAULT_FG) : DEFAULT_BG;
    if (c < 16) return ansi16[c < 8 && bold && fg ? c + 8 : c];
    if (c < 232) {
        static const uint8_t lv[6] = {0, 95, 135, 175, 215, 255};
        c -= 16;
        return (uint32_t)lv[c / 36] << 16 | lv[c / 6 % 6] << 8 | lv[c % 6];
    }
    uint32_t v = 8 + (c - 232) * 10;
    return v << 16 | v << 8 | v;
}

static uint32_t pixel(uint32_t rgb) {  /* R, G, B, A bytes in memory order */
    uint8_t p[4] = {rgb >> 16, rgb >> 8, rgb, 255};
    uint32_t v;
    memcpy(&v, p, 4);
    return v;
}

/* Draws the whole visible screen (scrollback view included) into out, width cols*cw. */
void render(Term *t, uint8_t *out) {
    int cw = t->cw, ch = t->chh, stride = t->cols * cw;
    uint32_t *px = (uint32_t *)out;
    uint32_t bgpix = pixel(DEFAULT_BG);
    for (int row = 0; row < t->rows; row++) {
        int width;
        Cell *line = term_view_line(t, row, &width);
        for (int col = 0; col < t->cols; col++) {
            Cell c = col < width ? line[col] : (Cell){' ', COL_DEFAULT, COL_DEFAULT, 0};
            int bold = c.at & AT_BOLD;
            uint32_t fg = rgb_of(c.fg, 1, bold), bg = rgb_of(c.bg, 0, 0);
            if (c.at & AT_DIM) fg = (fg >> 1) & 0x7f7f7f;
            int rev = !!(c.at & AT_REVERSE);
            if (t->view == 0 && t->cursor_on && row == t->y && col == t->x) rev ^= 1;
            if (rev) { uint32_t s = fg; fg = bg; bg = s; }
            uint32_t fp = pixel(fg), bp = c.bg == COL_DEFAULT && !rev ? bgpix : pixel(bg);
            const uint8_t *m = NULL;
            if (c.ch > ' ' && !(c.at & AT_HIDDEN)) m = t->glyphs + (size_t)glyph_of(c.ch) * cw * ch;
            for (int y = 0; y < ch; y++) {
                uint32_t *p = px + (size_t)(row * ch + y) * stride + col * cw;
                int under = (c.at & AT_UNDER) && y == ch - 2;
                for (int x = 0; x < cw; x++) p[x] = under || (m && m[y * cw + x]) ? fp : bp;
            }
        }
    }
}
