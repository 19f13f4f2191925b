/*
 * Stand-ins for the build tools that the APK ships as executables named lib*.so, all in one file.
 * Built with -DEXEC="clang++" or -DEXEC="ld.lld" it is libmg_clang.so or libmg_lld.so and hands on
 * to Debian's compiler or linker. Built with -DRECOMP, -DVUAOT or -DEFFECTS it is the recompiler,
 * the VU compiler or the effects generator: plain stand-ins that translate nothing, but write the
 * C++ sources that the kit compiles, derived from the game executable's bytes, so that another
 * disc gives another library.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#ifdef EXEC
int main(int argc, char **argv) {
    (void) argc;
    /* argv[0] stays the link's name (clang++, ld.lld), from which the tool takes its mode. */
    execvp(EXEC, argv);
    perror(EXEC);
    return 127;
}
#else

static void fail(const char *message, const char *what) {
    fprintf(stderr, "%s: %s\n", message, what);
    exit(1);
}

static unsigned char *read_file(const char *path, long *size) {
    FILE *in = fopen(path, "rb");
    if (!in) fail("cannot open", path);
    fseek(in, 0, SEEK_END);
    *size = ftell(in);
    rewind(in);
    unsigned char *bytes = malloc(*size + 1);
    if (fread(bytes, 1, *size, in) != (size_t) *size) fail("cannot read", path);
    fclose(in);
    bytes[*size] = 0;
    return bytes;
}

/* The game's executable; a file that is no ELF executable is refused. */
static unsigned char *read_elf(const char *path, long *size) {
    unsigned char *bytes = read_file(path, size);
    if (*size < 4 || memcmp(bytes, "\177ELF", 4) != 0) fail("not an ELF executable", path);
    return bytes;
}

static FILE *create(const char *path) {
    FILE *out = fopen(path, "w");
    if (!out) fail("cannot write", path);
    return out;
}

/* Folds all the bytes into count values, so that every byte counts. */
static void fold(const unsigned char *bytes, long size, unsigned int *values, int count) {
    memset(values, 0, count * sizeof *values);
    for (long i = 0; i < size; i++) {
        values[(i / 4) % count] = values[(i / 4) % count] * 31 + bytes[i];
    }
}
#endif

#ifdef RECOMP
/* Copies the value of the line `key = "value"` of the configuration. */
static void setting(const char *config, const char *key, char *value, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\n%s = \"", key);
    const char *start = strstr(config, pattern);
    if (!start) fail("missing setting", key);
    start += strlen(pattern);
    const char *end = strchr(start, '"');
    snprintf(value, size, "%.*s", (int) (end ? end - start : 0), start);
}

/* Reads CONFIG.toml: the executable (input), the output folder and the functions file. */
int main(int argc, char **argv) {
    if (argc != 2) fail("usage", "libmg_recomp.so CONFIG.toml");
    long size;
    char config[8192], elf_path[4096], output[4096], functions[4096], path[8192], line[512];
    snprintf(config, sizeof config, "\n%s", (char *) read_file(argv[1], &size));
    setting(config, "input", elf_path, sizeof elf_path);
    setting(config, "output", output, sizeof output);
    setting(config, "functions", functions, sizeof functions);
    unsigned char *elf = read_elf(elf_path, &size);
    FILE *list = fopen(functions, "r");
    if (!list) fail("cannot open", functions);

    snprintf(path, sizeof path, "%s/ps2_recompiled_stubs.h", output);
    FILE *header = create(path);
    fprintf(header, "// What the recompiled functions share, written by the recompiler stand-in.\n"
            "#pragma once\n"
            "struct R5900Context { unsigned int r[32]; unsigned int pc; };\n"
            "extern \"C\" void ps2_syscall(R5900Context *ctx, unsigned int code);\n");
    int count = 0;
    /* Each line after the heading: name,offset,size of one function in the executable. */
    fgets(line, sizeof line, list);
    while (fgets(line, sizeof line, list)) {
        char name[256];
        long offset, length;
        if (sscanf(line, "%255[^,],%li,%li", name, &offset, &length) != 3) continue;
        if (offset < 0 || length < 4 || offset + length > size) {
            fail("the function lies outside the executable", name);
        }
        fprintf(header, "extern \"C\" void %s(R5900Context *ctx);\n", name);
        snprintf(path, sizeof path, "%s/%s.cpp", output, name);
        FILE *out = create(path);
        fprintf(out, "// %s: %ld bytes at 0x%lx of the executable.\n"
                "#include \"ps2_recompiled_stubs.h\"\n\nstatic const unsigned int %s_code[] = {",
                name, length, offset, name);
        for (long i = 0; i + 4 <= length; i += 4) {
            const unsigned char *b = elf + offset + i;
            fprintf(out, "%s0x%08x", i ? ", " : "",
                    b[0] | b[1] << 8 | b[2] << 16 | (unsigned int) b[3] << 24);
        }
        fprintf(out, "};\n\nextern \"C\" void %s(R5900Context *ctx) {\n"
                "    for (unsigned int i = 0; i < sizeof %s_code / sizeof %s_code[0]; i++)\n"
                "        ctx->r[%s_code[i] >> 27] += %s_code[i];\n"
                "    ps2_syscall(ctx, %s_code[0] & 0xff);\n"
                "    ctx->pc = 0x%lx;\n}\n", name, name, name, name, name, name, offset + length);
        fclose(out);
        count++;
    }
    fclose(header);
    if (!count) fail("no functions listed in", functions);
    printf("recompiled %d functions\n", count);
    return 0;
}
#endif

#ifdef VUAOT
/* --elf ELF --output FOLDER: writes FOLDER/ps2_vu1.cpp. */
int main(int argc, char **argv) {
    const char *elf_path = NULL, *output = NULL;
    for (int i = 1; i + 1 < argc; i += 2) {
        if (!strcmp(argv[i], "--elf")) elf_path = argv[i + 1];
        if (!strcmp(argv[i], "--output")) output = argv[i + 1];
    }
    if (!elf_path || !output) fail("usage", "libmg_vuaot.so --elf ELF --output FOLDER");
    long size;
    unsigned char *elf = read_elf(elf_path, &size);
    unsigned int micro[16];
    fold(elf, size, micro, 16);
    char path[8192];
    snprintf(path, sizeof path, "%s/ps2_vu1.cpp", output);
    FILE *out = create(path);
    fprintf(out, "// The VU1 microprogram, compiled ahead of time by the stand-in.\n"
            "static const unsigned int ps2_vu1_micro[16] = {");
    for (int i = 0; i < 16; i++) fprintf(out, "%s0x%08x", i ? ", " : "", micro[i]);
    fprintf(out, "};\n\nextern \"C\" unsigned int ps2_vu1_run(unsigned int start, unsigned int steps) {\n"
            "    unsigned int acc = 0;\n"
            "    for (unsigned int i = 0; i < steps; i++) acc = acc * 33 + ps2_vu1_micro[(start + i) & 15];\n"
            "    return acc;\n}\n");
    fclose(out);
    return 0;
}
#endif

#ifdef EFFECTS
/* ELF OUTPUT.cpp: writes the battle effects' Bezier curve. */
int main(int argc, char **argv) {
    if (argc != 3) fail("usage", "libmg_effects.so ELF OUTPUT.cpp");
    long size;
    unsigned char *elf = read_elf(argv[1], &size);
    unsigned int points[8];
    fold(elf, size, points, 8);
    FILE *out = create(argv[2]);
    fprintf(out, "// The battle effects' curve, generated by the stand-in.\n"
            "static const float nocturne_control[4][2] = {");
    for (int i = 0; i < 8; i += 2) {
        fprintf(out, "%s{%.4ff, %.4ff}", i ? ", " : "", (points[i] & 0xffff) / 65535.0,
                (points[i + 1] & 0xffff) / 65535.0);
    }
    fprintf(out, "};\n\nextern \"C\" void nocturne_bezier(float t, float *x, float *y) {\n"
            "    float u = 1 - t;\n"
            "    float w[4] = {u * u * u, 3 * u * u * t, 3 * u * t * t, t * t * t};\n"
            "    *x = *y = 0;\n"
            "    for (int i = 0; i < 4; i++) {\n"
            "        *x += w[i] * nocturne_control[i][0];\n"
            "        *y += w[i] * nocturne_control[i][1];\n"
            "    }\n}\n");
    fclose(out);
    return 0;
}
#endif
