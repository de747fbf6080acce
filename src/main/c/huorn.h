/* Huorn native terminal: shared types of the emulator (term.c), the renderer (render.c) and the
 * JNI side with processes, config and audit (native.c). */
#ifndef HUORN_H
#define HUORN_H

#include <pthread.h>
#include <stdint.h>
#include <sys/types.h>
#include <time.h>

#define MAX_DIM 1000     /* cols and rows are clamped to 1..MAX_DIM */
#define HIST_MAX 500     /* scrollback lines */
#define COL_DEFAULT 256  /* fg/bg colour "default"; 0-255 palette; bit 24 set: 24-bit RGB */
#define COL_RGB 0x1000000u

enum { AT_BOLD = 1, AT_UNDER = 2, AT_REVERSE = 4, AT_HIDDEN = 8, AT_DIM = 16 };

typedef struct { uint32_t ch, fg, bg; uint16_t at; } Cell;

typedef struct {                 /* what DECSC saves */
    int x, y, wrap, origin, gl, g[2];
    Cell pen;
} Saved;

typedef struct Term {
    pthread_mutex_t mu;
    long id;
    /* screen */
    int cols, rows, cw, chh;      /* grid and cell size in pixels */
    Cell **scr, **main, **alt;    /* scr is main or alt */
    int altmode;
    Cell **hist; int *histw;      /* scrollback ring of HIST_MAX lines, each with its width */
    int hstart, hcount, view;     /* view: lines scrolled back, 0 = live */
    int x, y, wrap, top, bot;     /* cursor, pending wrap, scroll region */
    Cell pen;                     /* ch unused; colours and attributes for new text */
    int autowrap, origin, insert, cursor_on, app_cursor;
    int gl, g[2];                 /* charsets: 0 ASCII, 1 DEC line drawing */
    Saved saved[2];               /* per screen */
    char *tabs;
    /* parser */
    int state, np, priv, inter, str_esc, utf_need;
    int par[16];
    uint32_t utf, lastch;
    /* pixels */
    int dirty;
    void *lastbuf;
    uint8_t *glyphs;              /* one cw*chh mask per glyph, see render.c */
    /* process */
    int fd;
    pid_t pid;
    int reaped, started;           /* started: some output came */
    /* input line kept for the blocklist, and settings read at create */
    char line[2048]; int linelen, in_esc;
    char **blocklist; int nblock;
    int log_commands, idle_minutes;
    time_t last_input;
} Term;

/* term.c */
int term_init(Term *t, int cols, int rows);
void term_free(Term *t);
void term_feed(Term *t, const unsigned char *s, size_t n);
void term_resize(Term *t, int cols, int rows);
void term_scroll(Term *t, int delta);
Cell *term_view_line(Term *t, int y, int *width);
void term_reply(Term *t, const char *s);   /* native.c: answer to the program (DA, CPR) */

/* render.c */
int render_init(Term *t, float font_size);
void render(Term *t, uint8_t *out);

#endif
