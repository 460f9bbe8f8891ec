/*
 * Stand-in for the native iLBC codec behind com.googlecode.fenravia.Codec, which can't be had:
 * G.711 A-law, one byte per 16-bit little-endian PCM sample.
 */
#include <jni.h>
#include <stdint.h>

static unsigned char linear_to_alaw(int16_t pcm) {
    int sample = pcm >> 3, mask, segment = 0, value;
    if (sample >= 0) {
        mask = 0xD5;
    } else {
        mask = 0x55;
        sample = -sample - 1;
    }
    value = sample;
    while (segment < 8 && value > (0x20 << segment) - 1) segment++;
    if (segment >= 8) return (unsigned char) (0x7F ^ mask);
    value = segment < 2 ? (sample >> 1) & 0x0F : (sample >> segment) & 0x0F;
    return (unsigned char) (((segment << 4) | value) ^ mask);
}

static int16_t alaw_to_linear(unsigned char alaw) {
    int value, segment;
    alaw ^= 0x55;
    value = (alaw & 0x0F) << 4;
    segment = (alaw & 0x70) >> 4;
    if (segment == 0) value += 8;
    else if (segment == 1) value += 0x108;
    else value = (value + 0x108) << (segment - 1);
    return (int16_t) ((alaw & 0x80) ? value : -value);
}

JNIEXPORT jint JNICALL Java_com_googlecode_fenravia_Codec_init(JNIEnv *env, jobject self, jint mode) {
    return 0;
}

/* Returns the number of encoded bytes: one per sample. */
JNIEXPORT jint JNICALL Java_com_googlecode_fenravia_Codec_encode(JNIEnv *env, jobject self, jbyteArray pcm,
        jint pcmOffset, jint pcmLen, jbyteArray encoded, jint mode) {
    jint samples = pcmLen / 2, room = (*env)->GetArrayLength(env, encoded), i;
    jbyte *in, *out;
    if (pcmLen <= 0) return 0;
    if (samples > room) samples = room;
    in = (*env)->GetByteArrayElements(env, pcm, NULL);
    out = (*env)->GetByteArrayElements(env, encoded, NULL);
    for (i = 0; i < samples; i++) {
        const unsigned char *p = (const unsigned char *) in + pcmOffset + 2 * i;
        out[i] = (jbyte) linear_to_alaw((int16_t) (p[0] | (p[1] << 8)));
    }
    (*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return samples;
}

/* Returns the number of PCM bytes written: two per encoded byte. */
JNIEXPORT jint JNICALL Java_com_googlecode_fenravia_Codec_decode(JNIEnv *env, jobject self, jbyteArray encoded,
        jint encodedOffset, jint encodedLen, jbyteArray pcm, jint mode) {
    jint samples = encodedLen, room = (*env)->GetArrayLength(env, pcm) / 2, i;
    jbyte *in, *out;
    if (encodedLen <= 0) return 0;
    if (samples > room) samples = room;
    in = (*env)->GetByteArrayElements(env, encoded, NULL);
    out = (*env)->GetByteArrayElements(env, pcm, NULL);
    for (i = 0; i < samples; i++) {
        int16_t sample = alaw_to_linear((unsigned char) in[encodedOffset + i]);
        out[2 * i] = (jbyte) (sample & 0xFF);
        out[2 * i + 1] = (jbyte) ((sample >> 8) & 0xFF);
    }
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pcm, out, 0);
    return samples * 2;
}
