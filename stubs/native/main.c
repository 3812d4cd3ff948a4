/*
 * Stand-in for the native game library "main" (the recompiled game and its DS core are a host
 * that is not rebuilt here). It keeps what the Java side hands it, takes GameActivity's command
 * line and does the file work the Java side reads back: save states in <data>/states (each
 * begins "rom <CRC-32 of the ROM>", as Migrate reads it), the resume state the launcher's
 * Continue looks for, and the achievements file <data>/saves/achievements.txt. It draws no frames.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>

static char rom[4096], data[4096];
static int buttons, screen, fps_corner, scale, textures, wide, map[4];
static jboolean lid, mic, smooth, stretch, fps, video, compute, stick_mode, mic_sample, hd_text;
static float stick[2];
static volatile int resume_done;

#define SET(name, type, var) JNIEXPORT void JNICALL \
    Java_com_lorlebex_ph_PhInput_##name(JNIEnv *e, jclass c, type v) { var = v; }
SET(nativeSetButtons, jint, buttons)
SET(nativeSetLid, jboolean, lid)
SET(nativeSetMic, jboolean, mic)
SET(nativeShowScreen, jint, screen)
SET(nativeSetSmooth, jboolean, smooth)
SET(nativeSetStretch, jboolean, stretch)
SET(nativeSetFps, jboolean, fps)
SET(nativeSetFpsCorner, jint, fps_corner)
SET(nativeSetCompute, jboolean, compute)
SET(nativeSetStickMode, jboolean, stick_mode)
SET(nativeSetMicSample, jboolean, mic_sample)
SET(nativeSetTextures, jint, textures)
SET(nativeSetWide, jint, wide)
SET(nativeSetHdText, jboolean, hd_text)

JNIEXPORT void JNICALL Java_com_lorlebex_ph_PhInput_nativeSetVideo(JNIEnv *e, jclass c, jboolean on, jint s)
{ video = on; scale = s; }
JNIEXPORT void JNICALL Java_com_lorlebex_ph_PhInput_nativeSetMap(JNIEnv *e, jclass c, jint x, jint y, jint w, jint h)
{ map[0] = x; map[1] = y; map[2] = w; map[3] = h; }
JNIEXPORT void JNICALL Java_com_lorlebex_ph_PhInput_nativeSetStick(JNIEnv *e, jclass c, jfloat x, jfloat y)
{ stick[0] = x; stick[1] = y; }
JNIEXPORT jboolean JNICALL Java_com_lorlebex_ph_PhInput_nativeComputeFailed(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_lorlebex_ph_PhInput_nativeGpuFailed(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jfloat JNICALL Java_com_lorlebex_ph_PhInput_nativeGameFps(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_lorlebex_ph_PhInput_nativeMapHidden(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_lorlebex_ph_PhInput_nativeMapOffset(JNIEnv *e, jclass c) { return 0; }

/* CRC-32 (the zlib polynomial) of the whole ROM, the id a save state records. */
static unsigned long rom_id(void)
{
    FILE *f = fopen(rom, "rb");
    unsigned long crc = 0xFFFFFFFFUL;
    int ch;
    if (!f) return 0;
    while ((ch = fgetc(f)) != EOF) {
        crc ^= (unsigned) ch;
        for (int k = 0; k < 8; k++) crc = crc & 1 ? (crc >> 1) ^ 0xEDB88320UL : crc >> 1;
    }
    fclose(f);
    return crc ^ 0xFFFFFFFFUL;
}

static void state_path(char *out, const char *name, const char *ext)
{
    snprintf(out, 4200, "%s/states/%s.%s", data, name, ext);
}

/* Writes <name>.state (the ROM's id and the game's input) and <name>.txt (when it was made). */
static void save(const char *name)
{
    char path[4200], when[32];
    time_t now = time(NULL);
    snprintf(path, sizeof path, "%s/states", data);
    mkdir(path, 0777);
    state_path(path, name, "state");
    FILE *f = fopen(path, "w");
    if (!f) return;
    fprintf(f, "rom %lu\nbuttons %d\n", rom_id(), buttons);
    fclose(f);
    strftime(when, sizeof when, "%m-%d %H:%M", localtime(&now));
    state_path(path, name, "txt");
    if ((f = fopen(path, "w"))) { fprintf(f, "%s\n", when); fclose(f); }
}

static void load(const char *name)
{
    char path[4200];
    unsigned long id;
    state_path(path, name, "state");
    FILE *f = fopen(path, "r");
    if (!f) return;
    if (fscanf(f, "rom %lu\nbuttons %d", &id, &buttons) < 1) buttons = 0;
    fclose(f);
}

static void slot_name(char *out, int slot) { snprintf(out, 16, "slot-%02d", slot); }

JNIEXPORT void JNICALL Java_com_lorlebex_ph_PhInput_nativeSaveState(JNIEnv *e, jclass c, jint slot)
{ char n[16]; slot_name(n, slot); save(n); }
JNIEXPORT void JNICALL Java_com_lorlebex_ph_PhInput_nativeLoadState(JNIEnv *e, jclass c, jint slot)
{ char n[16]; slot_name(n, slot); load(n); }
JNIEXPORT void JNICALL Java_com_lorlebex_ph_PhInput_nativeRequestResume(JNIEnv *e, jclass c)
{ save("resume"); resume_done = 1; }
JNIEXPORT jboolean JNICALL Java_com_lorlebex_ph_PhInput_nativeResumeDone(JNIEnv *e, jclass c)
{ return resume_done != 0; }

/* The stand-in unlocks nothing itself: an empty answer sends PhAchievementsUi to the file. */
JNIEXPORT jstring JNICALL Java_com_lorlebex_ph_PhInput_nativeAchievementsData(JNIEnv *e, jclass c)
{ return (*e)->NewStringUTF(e, ""); }
JNIEXPORT void JNICALL Java_com_lorlebex_ph_PhInput_nativeResetAchievements(JNIEnv *e, jclass c)
{ char path[4200]; snprintf(path, sizeof path, "%s/saves/achievements.txt", data); remove(path); }

/* GameActivity's command line: the ROM first, then --save-file, --data-dir, --continue and
 * --load-state among options this stand-in has no use for. */
JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *e, jclass c, jobjectArray args)
{
    int n = (*e)->GetArrayLength(e, args), resume = 0, slot = 0;
    resume_done = 0;
    rom[0] = data[0] = 0;
    for (int i = 0; i < n; i++) {
        jstring js = (*e)->GetObjectArrayElement(e, args, i);
        const char *a = (*e)->GetStringUTFChars(e, js, NULL);
        const char *next = NULL;
        jstring jn = NULL;
        if (i + 1 < n) { jn = (*e)->GetObjectArrayElement(e, args, i + 1); next = (*e)->GetStringUTFChars(e, jn, NULL); }
        if (i == 0) snprintf(rom, sizeof rom, "%s", a);
        else if (!strcmp(a, "--data-dir") && next) snprintf(data, sizeof data, "%s", next);
        else if (!strcmp(a, "--load-state") && next) slot = atoi(next);
        else if (!strcmp(a, "--continue")) resume = 1;
        (*e)->ReleaseStringUTFChars(e, js, a);
        if (next) (*e)->ReleaseStringUTFChars(e, jn, next);
    }
    if (slot > 0) Java_com_lorlebex_ph_PhInput_nativeLoadState(e, c, slot);
    else if (resume) load("resume");
    return 0;
}
