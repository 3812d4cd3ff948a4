/*
 * Stand-in for the native builder library "phbuild" (the recompiler is a host that is not rebuilt
 * here), for the GameBuilder of both packages. It checks that the file is a DS ROM (its header's
 * CRC-16) and that the builder's assets were unpacked, reads the whole ROM while reporting
 * progress from 0 to 100, and writes the game module: an arm64 ELF shared-object header followed
 * by the ROM's game code. With a directory to keep, it leaves the generated C there.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static volatile int done;

static int crc16(const unsigned char *p, int n)
{
    unsigned crc = 0xFFFF;
    while (n--) {
        crc ^= *p++;
        for (int k = 0; k < 8; k++) crc = crc & 1 ? (crc >> 1) ^ 0xA001 : crc >> 1;
    }
    return crc;
}

static void mkdirs(const char *dir)
{
    char p[4096];
    snprintf(p, sizeof p, "%s", dir);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0777); *s = '/'; }
    mkdir(p, 0777);
}

static const char *run(const char *rom, const char *asset, const char *out, const char *work, const char *keep)
{
    unsigned char h[0x200], buf[65536];
    char path[4200];
    struct stat st;
    done = 0;
    FILE *f = fopen(rom, "rb");
    if (!f) return "Cannot read the ROM.";
    if (fread(h, 1, sizeof h, f) != sizeof h || (h[0x15E] | h[0x15F] << 8) != crc16(h, 0x15E)) {
        fclose(f);
        return "That file is not a DS ROM.";
    }
    snprintf(path, sizeof path, "%s/rt/runtime.c", asset);
    if (stat(path, &st) != 0) { fclose(f); return "The builder's files are missing."; }
    fstat(fileno(f), &st);
    long total = st.st_size, read = sizeof h;
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) { read += n; done = (int) (read * 99 / total); }
    fclose(f);
    mkdirs(work);
    if (keep) {
        mkdirs(keep);
        snprintf(path, sizeof path, "%s/game.c", keep);
        if ((f = fopen(path, "w"))) { fprintf(f, "/* %.4s */\n#include <ntr.h>\n", (const char *) h + 12); fclose(f); }
    }
    /* ELF64, little-endian, ET_DYN, EM_AARCH64: the header the launcher checks a module by. */
    unsigned char elf[68] = {0x7f, 'E', 'L', 'F', 2, 1, 1};
    elf[16] = 3; elf[18] = 183; elf[20] = 1; elf[52] = 64;
    memcpy(elf + 64, h + 12, 4);
    snprintf(path, sizeof path, "%s", out);
    if (strrchr(path, '/')) { *strrchr(path, '/') = 0; mkdirs(path); }
    if (!(f = fopen(out, "wb"))) return "Cannot write the game module.";
    fwrite(elf, 1, sizeof elf, f);
    fclose(f);
    done = 100;
    return NULL;
}

static jstring build(JNIEnv *e, jstring rom, jstring asset, jstring out, jstring work, jstring keep)
{
    const char *r = (*e)->GetStringUTFChars(e, rom, NULL), *a = (*e)->GetStringUTFChars(e, asset, NULL),
        *o = (*e)->GetStringUTFChars(e, out, NULL), *w = (*e)->GetStringUTFChars(e, work, NULL),
        *k = keep ? (*e)->GetStringUTFChars(e, keep, NULL) : NULL;
    const char *error = run(r, a, o, w, k);
    (*e)->ReleaseStringUTFChars(e, rom, r);
    (*e)->ReleaseStringUTFChars(e, asset, a);
    (*e)->ReleaseStringUTFChars(e, out, o);
    (*e)->ReleaseStringUTFChars(e, work, w);
    if (k) (*e)->ReleaseStringUTFChars(e, keep, k);
    return error ? (*e)->NewStringUTF(e, error) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_lorvolor_engine_GameBuilder_build(JNIEnv *e, jclass c, jstring rom,
    jstring asset, jstring out, jstring work, jstring keep, jboolean execToo)
{ return build(e, rom, asset, out, work, keep); }
JNIEXPORT jstring JNICALL Java_com_lorvolor_engine_GameBuilder_buildForGame(JNIEnv *e, jclass c, jstring id,
    jstring rom, jstring asset, jstring out, jstring work, jstring keep, jboolean execToo)
{ return build(e, rom, asset, out, work, keep); }
JNIEXPORT jstring JNICALL Java_com_lorlebex_ph_GameBuilder_build(JNIEnv *e, jclass c, jstring rom,
    jstring asset, jstring out, jstring work, jstring keep, jboolean tcc)
{ return build(e, rom, asset, out, work, keep); }
JNIEXPORT jint JNICALL Java_com_lorvolor_engine_GameBuilder_progress(JNIEnv *e, jclass c) { return done; }
JNIEXPORT jint JNICALL Java_com_lorlebex_ph_GameBuilder_progress(JNIEnv *e, jclass c) { return done; }
