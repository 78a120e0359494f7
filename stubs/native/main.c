/* Стенд-ин: нативные библиотеки игры ("main", движок на SDL2). Движок не
   воссоздаётся: здесь только четыре native-метода ru.jaldano.port.AowActivity.
   Каждый вызов печатается одной строкой через System.out Java, чтобы запуск
   или тест видели, что получила игра. Пустая "SDL2" собирается отдельно. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID f = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, f);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
            "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_ru_jaldano_port_AowActivity_nativeVsync(
        JNIEnv *env, jclass c, jlong frameTimeNanos, jlong frameDurationNanos)
{
    char line[64];
    snprintf(line, sizeof line, "nativeVsync %lld %lld",
            (long long) frameTimeNanos, (long long) frameDurationNanos);
    say(env, line);
}

JNIEXPORT void JNICALL Java_ru_jaldano_port_AowActivity_nativeIme(
        JNIEnv *env, jclass c, jint insetPx)
{
    char line[32];
    snprintf(line, sizeof line, "nativeIme %d", (int) insetPx);
    say(env, line);
}

JNIEXPORT void JNICALL Java_ru_jaldano_port_AowActivity_nativeModPicked(
        JNIEnv *env, jclass c, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char line[4096];
    snprintf(line, sizeof line, "nativeModPicked %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    say(env, line);
}

JNIEXPORT void JNICALL Java_ru_jaldano_port_AowActivity_nativeShareDone(
        JNIEnv *env, jclass c, jint added)
{
    char line[32];
    snprintf(line, sizeof line, "nativeShareDone %d", (int) added);
    say(env, line);
}
