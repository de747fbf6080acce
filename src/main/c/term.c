/* The terminal emulator: the subset of xterm that bash, ls --color, less, top and vi use.
 * Bytes from the program go through term_feed; the screen is a grid of Cells (two grids: main and
 * alternate), with a scrollback ring of the lines that scrolled off the top of the main screen. */
#include "huorn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { S_GROUND, S_ESC, S_ESC_INTER, S_CSI, S_STR };

/* DEC special graphics (ESC ( 0) for 0x5f..0x7e, as Unicode */
static const uint16_t dec_graphics[32] = {
    0x20, 0x25c6, 0x2592, 0x2409, 0x240c, 0x240d, 0x240a, 0xb0, 0xb1, 0x2424, 0x240b,
    0x2518, 0x2510, 0x250c, 0x2514, 0x253c, 0x23ba, 0x23bb, 0x2500, 0x23bc, 0x23bd,
    0x251c, 0x2524, 0x2534, 0x252c, 0x2502, 0x2264, 0x2265, 0x3c0, 0x2260, 0xa3, 0xb7};

static void *xmalloc(size_t n) {
    void *p = malloc(n ? n : 1);
    if (!p) { fputs("huorn: out of memory\n", stderr); abort(); }
    return p;
}

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* Erased cells take the current background (xterm's bce). */
static Cell blank(Term *t) { Cell c = {' ', COL_DEFAULT, t->pen.bg, 0}; return c; }
static const Cell plain_blank = {' ', COL_DEFAULT, COL_DEFAULT, 0};

static void fill(Cell *l, int from, int to, Cell c) { for (int i = from; i < to; i++) l[i] = c; }

static Cell *new_line(int cols, Cell c) {
    Cell *l = xmalloc(sizeof(Cell) * cols);
    fill(l, 0, cols, c);
    return l;
}

/* 0 for combining marks, 2 for East Asian wide characters and emoji, else 1 */
static int cwidth(uint32_t c) {
    if (c < 0x300) return 1;
    if (c <= 0x36f || (c >= 0x200b && c <= 0x200f) || (c >= 0xfe00 && c <= 0xfe0f) ||
        (c >= 0x1ab0 && c <= 0x1aff) || (c >= 0x1dc0 && c <= 0x1dff) || (c >= 0x20d0 && c <= 0x20ff))
        return 0;
    if ((c >= 0x1100 && c <= 0x115f) || (c >= 0x2e80 && c <= 0xa4cf && c != 0x303f) ||
        (c >= 0xac00 && c <= 0xd7a3) || (c >= 0xf900 && c <= 0xfaff) || (c >= 0xfe30 && c <= 0xfe4f) ||
        (c >= 0xff00 && c <= 0xff60) || (c >= 0xffe0 && c <= 0xffe6) || (c >= 0x1f300 && c <= 0x1f64f) ||
        (c >= 0x1f900 && c <= 0x1f9ff) || (c >= 0x20000 && c <= 0x3fffd))
        return 2;
    return 1;
}

/* ---- scrollback ---- */

static void hist_push(Term *t, Cell *line, int width) {  /* takes ownership of line */
    int i;
    if (t->hcount == HIST_MAX) {
        i = t->hstart;
        free(t->hist[i]);
        t->hstart = (t->hstart + 1) % HIST_MAX;
    } else {
        i = (t->hstart + t->hcount++) % HIST_MAX;
    }
    t->hist[i] = line;
    t->histw[i] = width;
    if (t->view > 0 && t->view < t->hcount) t->view++;  /* a scrolled-back view stays put */
}

static void hist_clear(Term *t) {
    for (int i = 0; i < t->hcount; i++) free(t->hist[(t->hstart + i) % HIST_MAX]);
    t->hstart = t->hcount = t->view = 0;
}

Cell *term_view_line(Term *t, int y, int *width) {
    if (y < t->view) {
        int i = (t->hstart + t->hcount - t->view + y) % HIST_MAX;
        *width = t->histw[i];
        return t->hist[i];
    }
    *width = t->cols;
    return t->scr[y - t->view];
}

void term_scroll(Term *t, int delta) {
    if (t->altmode) return;
    int v = clamp(t->view + delta, 0, t->hcount);
    if (v != t->view) { t->view = v; t->dirty = 1; }
}

/* ---- scrolling and cursor ---- */

static void scroll_up(Term *t, int top, int bot, int n, int to_hist) {
    n = clamp(n, 0, bot - top + 1);
    for (int i = 0; i < n; i++) {
        Cell *l = t->scr[top];
        memmove(&t->scr[top], &t->scr[top + 1], sizeof(Cell *) * (bot - top));
        if (to_hist && top == 0 && !t->altmode) {
            hist_push(t, l, t->cols);
            l = new_line(t->cols, blank(t));
        } else {
            fill(l, 0, t->cols, blank(t));
        }
        t->scr[bot] = l;
    }
}

static void scroll_down(Term *t, int top, int bot, int n) {
    n = clamp(n, 0, bot - top + 1);
    for (int i = 0; i < n; i++) {
        Cell *l = t->scr[bot];
        memmove(&t->scr[top + 1], &t->scr[top], sizeof(Cell *) * (bot - top));
        fill(l, 0, t->cols, blank(t));
        t->scr[top] = l;
    }
}

static void index_down(Term *t) {
    if (t->y == t->bot) scroll_up(t, t->top, t->bot, 1, 1);
    else if (t->y < t->rows - 1) t->y++;
}

static void index_up(Term *t) {
    if (t->y == t->top) scroll_down(t, t->top, t->bot, 1);
    else if (t->y > 0) t->y--;
}

/* absolute move; rows count from the top margin in origin mode */
static void move_to(Term *t, int x, int y) {
    int lo = t->origin ? t->top : 0, hi = t->origin ? t->bot : t->rows - 1;
    t->x = clamp(x, 0, t->cols - 1);
    t->y = clamp(y + (t->origin ? t->top : 0), lo, hi);
    t->wrap = 0;
}

static void save_cursor(Term *t) {
    Saved *s = &t->saved[t->altmode];
    s->x = t->x; s->y = t->y; s->wrap = t->wrap; s->origin = t->origin;
    s->gl = t->gl; s->g[0] = t->g[0]; s->g[1] = t->g[1]; s->pen = t->pen;
}

static void restore_cursor(Term *t) {
    Saved *s = &t->saved[t->altmode];
    t->x = clamp(s->x, 0, t->cols - 1); t->y = clamp(s->y, 0, t->rows - 1);
    t->wrap = s->wrap; t->origin = s->origin;
    t->gl = s->gl; t->g[0] = s->g[0]; t->g[1] = s->g[1]; t->pen = s->pen;
}

static void tabs_reset(Term *t, int from) {
    for (int i = from; i < t->cols; i++) t->tabs[i] = i > 0 && i % 8 == 0;
}

static void clear_screen(Term *t, Cell c) {
    for (int y = 0; y < t->rows; y++) fill(t->scr[y], 0, t->cols, c);
}

static void use_alt(Term *t, int on) {
    if (on == t->altmode) return;
    t->altmode = on;
    t->scr = on ? t->alt : t->main;
    t->view = 0;
}

static void soft_reset(Term *t) {
    t->pen = plain_blank;
    t->origin = t->insert = t->app_cursor = t->gl = t->g[0] = t->g[1] = 0;
    t->autowrap = t->cursor_on = 1;
    t->top = 0; t->bot = t->rows - 1;
    memset(t->saved, 0, sizeof t->saved);
    t->saved[0].pen = t->saved[1].pen = plain_blank;
}

static void full_reset(Term *t) {
    use_alt(t, 0);
    soft_reset(t);
    tabs_reset(t, 0);
    clear_screen(t, plain_blank);
    t->x = t->y = t->wrap = 0;
}

/* ---- printing ---- */

static void put(Term *t, uint32_t cp) {
    if (t->g[t->gl] && cp >= 0x5f && cp <= 0x7e) cp = dec_graphics[cp - 0x5f];
    int w = cwidth(cp);
    if (w == 0) return;
    if (w == 2 && t->cols < 2) w = 1;
    if (t->wrap && t->autowrap) { t->x = 0; index_down(t); }
    t->wrap = 0;
    if (w == 2 && t->x == t->cols - 1) {
        if (!t->autowrap) w = 1;
        else { t->scr[t->y][t->x] = blank(t); t->x = 0; index_down(t); }
    }
    Cell *l = t->scr[t->y];
    if (t->insert && t->cols - t->x - w > 0)
        memmove(&l[t->x + w], &l[t->x], sizeof(Cell) * (t->cols - t->x - w));
    Cell c = t->pen;
    c.ch = cp;
    l[t->x] = c;
    if (w == 2) { c.ch = 0; l[t->x + 1] = c; }  /* ch 0: right half of a wide character */
    t->lastch = cp;
    if (t->x + w >= t->cols) { t->x = t->cols - 1; t->wrap = t->autowrap; }
    else t->x += w;
}

/* ---- control characters ---- */

static void control(Term *t, unsigned char b) {
    switch (b) {
    case 8: if (t->x > 0) t->x--; t->wrap = 0; break;
    case 9:
        while (t->x < t->cols - 1 && !t->tabs[++t->x]) {}
        t->wrap = 0; break;
    case 10: case 11: case 12: index_down(t); t->wrap = 0; break;
    case 13: t->x = 0; t->wrap = 0; break;
    case 14: t->gl = 1; break;
    case 15: t->gl = 0; break;
    case 0x18: case 0x1a: t->state = S_GROUND; break;
    case 0x1b: t->state = S_ESC; t->inter = 0; break;
    default: break;  /* BEL and the rest: nothing to draw */
    }
}

/* ---- CSI ---- */

static int P(Term *t, int i, int def) { return i < t->np && t->par[i] ? t->par[i] : def; }

static void sgr(Term *t) {
    if (t->np == 0) { t->np = 1; t->par[0] = 0; }
    for (int i = 0; i < t->np; i++) {
        int p = t->par[i];
        if (p == 0) { t->pen.fg = t->pen.bg = COL_DEFAULT; t->pen.at = 0; }
        else if (p == 1) t->pen.at |= AT_BOLD;
        else if (p == 2) t->pen.at |= AT_DIM;
        else if (p == 4) t->pen.at |= AT_UNDER;
        else if (p == 7) t->pen.at |= AT_REVERSE;
        else if (p == 8) t->pen.at |= AT_HIDDEN;
        else if (p == 21 || p == 22) t->pen.at &= ~(AT_BOLD | AT_DIM);
        else if (p == 24) t->pen.at &= ~AT_UNDER;
        else if (p == 27) t->pen.at &= ~AT_REVERSE;
        else if (p == 28) t->pen.at &= ~AT_HIDDEN;
        else if (p >= 30 && p <= 37) t->pen.fg = p - 30;
        else if (p == 39) t->pen.fg = COL_DEFAULT;
        else if (p >= 40 && p <= 47) t->pen.bg = p - 40;
        else if (p == 49) t->pen.bg = COL_DEFAULT;
        else if (p >= 90 && p <= 97) t->pen.fg = p - 90 + 8;
        else if (p >= 100 && p <= 107) t->pen.bg = p - 100 + 8;
        else if (p == 38 || p == 48) {
            uint32_t col;
            if (i + 2 < t->np && t->par[i + 1] == 5) { col = t->par[i + 2] & 255; i += 2; }
            else if (i + 4 < t->np && t->par[i + 1] == 2) {
                col = COL_RGB | (t->par[i + 2] & 255) << 16 | (t->par[i + 3] & 255) << 8 | (t->par[i + 4] & 255);
                i += 4;
            } else break;
            if (p == 38) t->pen.fg = col; else t->pen.bg = col;
        }
    }
}

static void decset(Term *t, int mode, int on) {
    switch (mode) {
    case 1: t->app_cursor = on; break;
    case 6: t->origin = on; move_to(t, 0, 0); break;
    case 7: t->autowrap = on; break;
    case 25: t->cursor_on = on; break;
    case 47: case 1047:
        if (!on && mode == 1047 && t->altmode) clear_screen(t, plain_blank);
        use_alt(t, on); break;
    case 1048: if (on) save_cursor(t); else restore_cursor(t); break;
    case 1049:
        if (on) { save_cursor(t); use_alt(t, 1); clear_screen(t, plain_blank); }
        else { use_alt(t, 0); restore_cursor(t); }
        break;
    default: break;  /* mouse, bracketed paste, blinking cursor...: accepted, nothing to do */
    }
}

static void csi(Term *t, unsigned char f) {
    char buf[32];
    Cell *l = t->scr[t->y];
    int n = P(t, 0, 1), i;
    if (t->priv == '?') {
        if (f == 'h' || f == 'l') for (i = 0; i < t->np; i++) decset(t, t->par[i], f == 'h');
        if (f != 'J' && f != 'K') return;  /* selective erase is treated as erase */
    } else if (t->priv == '>') {
        if (f == 'c') term_reply(t, "\033[>0;95;0c");
        return;
    } else if (t->priv) return;
    if (t->inter) {
        if (t->inter == '!' && f == 'p') soft_reset(t);
        return;
    }
    switch (f) {
    case '@':
        n = clamp(n, 1, t->cols - t->x);
        memmove(&l[t->x + n], &l[t->x], sizeof(Cell) * (t->cols - t->x - n));
        fill(l, t->x, t->x + n, blank(t));
        break;
    case 'A': t->y = clamp(t->y - n, t->y >= t->top ? t->top : 0, t->rows - 1); break;
    case 'B': case 'e': t->y = clamp(t->y + n, 0, t->y <= t->bot ? t->bot : t->rows - 1); break;
    case 'C': case 'a': t->x = clamp(t->x + n, 0, t->cols - 1); break;
    case 'D': t->x = clamp(t->x - n, 0, t->cols - 1); break;
    case 'E': t->y = clamp(t->y + n, 0, t->y <= t->bot ? t->bot : t->rows - 1); t->x = 0; break;
    case 'F': t->y = clamp(t->y - n, t->y >= t->top ? t->top : 0, t->rows - 1); t->x = 0; break;
    case 'G': case '`': t->x = clamp(n - 1, 0, t->cols - 1); break;
    case 'H': case 'f': move_to(t, P(t, 1, 1) - 1, n - 1); break;
    case 'I': while (n-- > 0) control(t, 9); break;
    case 'Z': while (n-- > 0 && t->x > 0) while (--t->x > 0 && !t->tabs[t->x]) {} break;
    case 'J':
        switch (P(t, 0, 0)) {
        case 0:
            fill(l, t->x, t->cols, blank(t));
            for (i = t->y + 1; i < t->rows; i++) fill(t->scr[i], 0, t->cols, blank(t));
            break;
        case 1:
            fill(l, 0, t->x + 1, blank(t));
            for (i = 0; i < t->y; i++) fill(t->scr[i], 0, t->cols, blank(t));
            break;
        case 2: clear_screen(t, blank(t)); break;
        case 3: hist_clear(t); break;
        }
        break;
    case 'K':
        switch (P(t, 0, 0)) {
        case 0: fill(l, t->x, t->cols, blank(t)); break;
        case 1: fill(l, 0, t->x + 1, blank(t)); break;
        case 2: fill(l, 0, t->cols, blank(t)); break;
        }
        break;
    case 'L': if (t->y >= t->top && t->y <= t->bot) { scroll_down(t, t->y, t->bot, n); t->x = 0; } break;
    case 'M': if (t->y >= t->top && t->y <= t->bot) { scroll_up(t, t->y, t->bot, n, 0); t->x = 0; } break;
    case 'P':
        n = clamp(n, 1, t->cols - t->x);
        memmove(&l[t->x], &l[t->x + n], sizeof(Cell) * (t->cols - t->x - n));
        fill(l, t->cols - n, t->cols, blank(t));
        break;
    case 'S': scroll_up(t, t->top, t->bot, n, 0); break;
    case 'T': if (t->np <= 1) scroll_down(t, t->top, t->bot, n); break;
    case 'X': fill(l, t->x, t->x + clamp(n, 1, t->cols - t->x), blank(t)); break;
    case 'b': if (t->lastch) while (n-- > 0) put(t, t->lastch); break;
    case 'c': if (P(t, 0, 0) == 0) term_reply(t, "\033[?1;2c"); break;
    case 'd': move_to(t, t->x, n - 1); break;
    case 'g':
        if (P(t, 0, 0) == 0) t->tabs[t->x] = 0;
        else if (P(t, 0, 0) == 3) memset(t->tabs, 0, t->cols);
        break;
    case 'h': case 'l': for (i = 0; i < t->np; i++) if (t->par[i] == 4) t->insert = f == 'h'; break;
    case 'm': sgr(t); break;
    case 'n':
        if (P(t, 0, 0) == 5) term_reply(t, "\033[0n");
        else if (P(t, 0, 0) == 6) {
            snprintf(buf, sizeof buf, "\033[%d;%dR", t->y + 1 - (t->origin ? t->top : 0), t->x + 1);
            term_reply(t, buf);
        }
        break;
    case 'r': {
        int top = P(t, 0, 1) - 1, bot = P(t, 1, t->rows) - 1;
        if (top < bot && bot < t->rows) { t->top = top; t->bot = bot; move_to(t, 0, 0); }
        break;
    }
    case 's': save_cursor(t); break;
    case 'u': restore_cursor(t); break;
    default: break;  /* window operations and the rest: ignored */
    }
    if (f != 'b') t->wrap = 0;
}

/* ---- the parser ---- */

static void esc(Term *t, unsigned char b) {
    t->state = S_GROUND;
    switch (b) {
    case '[': t->state = S_CSI; t->np = t->priv = t->inter = 0; memset(t->par, 0, sizeof t->par); break;
    case ']': case 'P': case 'X': case '^': case '_': t->state = S_STR; t->str_esc = 0; break;
    case '7': save_cursor(t); break;
    case '8': restore_cursor(t); break;
    case 'D': index_down(t); t->wrap = 0; break;
    case 'E': t->x = 0; index_down(t); t->wrap = 0; break;
    case 'H': t->tabs[t->x] = 1; break;
    case 'M': index_up(t); t->wrap = 0; break;
    case 'c': full_reset(t); break;
    default:
        if (b >= 0x20 && b <= 0x2f) { t->inter = b; t->state = S_ESC_INTER; }
        break;  /* keypad modes, ST and unknown: ignored */
    }
}

static void esc_inter(Term *t, unsigned char b) {
    if (b >= 0x20 && b <= 0x2f) return;
    t->state = S_GROUND;
    if (t->inter == '(' || t->inter == ')') t->g[t->inter == ')'] = b == '0';
    else if (t->inter == '#' && b == '8') {  /* DECALN: fill with E */
        Cell c = plain_blank;
        c.ch = 'E';
        clear_screen(t, c);
    }
}

static void step(Term *t, unsigned char b) {
    if (t->state == S_STR) {  /* OSC, DCS, SOS, PM, APC: swallowed up to BEL or ST */
        if (t->str_esc) {
            t->str_esc = 0;
            t->state = S_GROUND;
            if (b != '\\') { t->state = S_ESC; t->inter = 0; esc(t, b); }
        } else if (b == 0x1b) t->str_esc = 1;
        else if (b == 7 || b == 0x18 || b == 0x1a) t->state = S_GROUND;
        return;
    }
    if (t->utf_need) {
        if ((b & 0xc0) == 0x80) {
            t->utf = t->utf << 6 | (b & 0x3f);
            if (--t->utf_need == 0 && t->utf >= 0xa0) put(t, t->utf > 0x10ffff ? 0xfffd : t->utf);
            return;
        }
        t->utf_need = 0;
        put(t, 0xfffd);
    }
    if (b < 0x20 || b == 0x7f) {  /* controls act inside escape sequences too */
        if (b != 0x7f) control(t, b);
        return;
    }
    switch (t->state) {
    case S_ESC: esc(t, b); return;
    case S_ESC_INTER: esc_inter(t, b); return;
    case S_CSI:
        if (b >= '0' && b <= '9') {
            if (t->np == 0) t->np = 1;
            if (t->par[t->np - 1] < 100000) t->par[t->np - 1] = t->par[t->np - 1] * 10 + (b - '0');
        } else if (b == ';' || b == ':') {
            if (t->np == 0) t->np = 1;
            if (t->np < 16) t->par[t->np++] = 0;
        } else if (b >= 0x3c && b <= 0x3f) t->priv = b;
        else if (b >= 0x20 && b <= 0x2f) t->inter = b;
        else if (b >= 0x40 && b <= 0x7e) { t->state = S_GROUND; csi(t, b); }
        return;
    default: break;
    }
    if (b < 0x80) put(t, b);
    else if (b >= 0xc2 && b <= 0xdf) { t->utf = b & 0x1f; t->utf_need = 1; }
    else if (b >= 0xe0 && b <= 0xef) { t->utf = b & 0x0f; t->utf_need = 2; }
    else if (b >= 0xf0 && b <= 0xf4) { t->utf = b & 0x07; t->utf_need = 3; }
    else put(t, 0xfffd);
}

void term_feed(Term *t, const unsigned char *s, size_t n) {
    for (size_t i = 0; i < n; i++) step(t, s[i]);
    if (n) t->dirty = 1;
}

/* ---- life cycle ---- */

int term_init(Term *t, int cols, int rows) {
    t->cols = clamp(cols, 1, MAX_DIM);
    t->rows = clamp(rows, 1, MAX_DIM);
    t->main = xmalloc(sizeof(Cell *) * t->rows);
    t->alt = xmalloc(sizeof(Cell *) * t->rows);
    for (int y = 0; y < t->rows; y++) {
        t->main[y] = new_line(t->cols, plain_blank);
        t->alt[y] = new_line(t->cols, plain_blank);
    }
    t->scr = t->main;
    t->hist = xmalloc(sizeof(Cell *) * HIST_MAX);
    t->histw = xmalloc(sizeof(int) * HIST_MAX);
    t->tabs = xmalloc(t->cols);
    full_reset(t);
    t->dirty = 1;
    return 0;
}

static void free_grid(Cell **g, int rows) {
    for (int y = 0; y < rows; y++) free(g[y]);
    free(g);
}

void term_free(Term *t) {
    if (!t->main) return;
    free_grid(t->main, t->rows);
    free_grid(t->alt, t->rows);
    hist_clear(t);
    free(t->hist); free(t->histw); free(t->tabs);
    t->main = t->alt = t->scr = NULL;
}

/* Keeps the content from the top left; the cursor is clamped and the scroll region reset. */
void term_resize(Term *t, int cols, int rows) {
    cols = clamp(cols, 1, MAX_DIM);
    rows = clamp(rows, 1, MAX_DIM);
    if (cols == t->cols && rows == t->rows) return;
    for (int s = 0; s < 2; s++) {
        Cell **old = s ? t->alt : t->main, **g = xmalloc(sizeof(Cell *) * rows);
        for (int y = 0; y < rows; y++) {
            g[y] = new_line(cols, plain_blank);
            if (y < t->rows) memcpy(g[y], old[y], sizeof(Cell) * (cols < t->cols ? cols : t->cols));
        }
        free_grid(old, t->rows);
        if (s) t->alt = g; else t->main = g;
    }
    t->scr = t->altmode ? t->alt : t->main;
    char *tabs = xmalloc(cols);
    memcpy(tabs, t->tabs, cols < t->cols ? cols : t->cols);
    free(t->tabs);
    t->tabs = tabs;
    int oldcols = t->cols;
    t->cols = cols;
    t->rows = rows;
    if (cols > oldcols) tabs_reset(t, oldcols);
    t->x = clamp(t->x, 0, cols - 1);
    t->y = clamp(t->y, 0, rows - 1);
    t->wrap = 0;
    t->top = 0;
    t->bot = rows - 1;
    t->dirty = 1;
}
