/*
 * Stand-in for the game engine, libgrandpa_app.so (the native library that the real game is).
 * It holds the natives of com.ixberen.grandpa.MyNativeActivity and of the generic
 * com.ixberen.libgrandpa.MyNativeActivity: the defaults and pack sizes are plain numbers, and each
 * callback only writes what it got to android.util.Log under the tag "grandpa_app".
 */
#include <jni.h>
#include <stdio.h>

static const int s_coinsInPack[] = { 100, 300, 700, 1500 };
static const int s_hintsInPack[] = { 5, 15, 40, 100 };
static const int s_undoInPack[] = { 5, 15, 40, 100 };
static const int s_bombsInPack[] = { 3, 10, 25, 60 };

static int packSize( const int *sizes, jint idx )
{
    return idx >= 0 && idx < 4 ? sizes[idx] : 0;
}

static void say( JNIEnv *env, const char *text )
{
    jclass log = (*env)->FindClass( env, "android/util/Log" );
    jmethodID info = (*env)->GetStaticMethodID( env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I" );
    (*env)->CallStaticIntMethod( env, log, info,
        (*env)->NewStringUTF( env, "grandpa_app" ), (*env)->NewStringUTF( env, text ) );
}

static void sayInt( JNIEnv *env, const char *name, jint value )
{
    char text[128];
    snprintf( text, sizeof text, "%s %d", name, (int) value );
    say( env, text );
}

static void sayPrice( JNIEnv *env, const char *name, jint idx, jstring price )
{
    char text[256];
    const char *chars = (*env)->GetStringUTFChars( env, price, NULL );
    snprintf( text, sizeof text, "%s %d %s", name, (int) idx, chars );
    (*env)->ReleaseStringUTFChars( env, price, chars );
    say( env, text );
}

/* Each native is written once for both activity classes. */
#define NATIVE( ret, name, params, body ) \
    JNIEXPORT ret JNICALL Java_com_ixberen_grandpa_MyNativeActivity_##name params body \
    JNIEXPORT ret JNICALL Java_com_ixberen_libgrandpa_MyNativeActivity_##name params body

NATIVE( jint, getDefaultNumFreezes, ( JNIEnv *env, jobject self ), { return 2; } )
NATIVE( jint, getDefaultNumBombs, ( JNIEnv *env, jobject self ), { return 2; } )
NATIVE( jint, getDefaultNumHints, ( JNIEnv *env, jobject self ), { return 5; } )
NATIVE( jint, getDefaultNumUndo, ( JNIEnv *env, jobject self ), { return 5; } )
NATIVE( jint, getDefaultNumCoins, ( JNIEnv *env, jobject self ), { return 100; } )

NATIVE( jint, getNumCoinsInPack, ( JNIEnv *env, jobject self, jint idx ), { return packSize( s_coinsInPack, idx ); } )
NATIVE( jint, getNumHintsInPack, ( JNIEnv *env, jobject self, jint idx ), { return packSize( s_hintsInPack, idx ); } )
NATIVE( jint, getNumUndoInPack, ( JNIEnv *env, jobject self, jint idx ), { return packSize( s_undoInPack, idx ); } )
NATIVE( jint, getNumBombsInPack, ( JNIEnv *env, jobject self, jint idx ), { return packSize( s_bombsInPack, idx ); } )

NATIVE( void, broadcastPriceWorld, ( JNIEnv *env, jobject self, jint idx, jstring price ), { sayPrice( env, "broadcastPriceWorld", idx, price ); } )
NATIVE( void, broadcastPriceCoins, ( JNIEnv *env, jobject self, jint idx, jstring price ), { sayPrice( env, "broadcastPriceCoins", idx, price ); } )

NATIVE( void, onPurchasedWorld, ( JNIEnv *env, jobject self, jint idx ), { sayInt( env, "onPurchasedWorld", idx ); } )
NATIVE( void, onPurchasedCoins, ( JNIEnv *env, jobject self, jint idx ), { sayInt( env, "onPurchasedCoins", idx ); } )
NATIVE( void, onPurchasedHints, ( JNIEnv *env, jobject self, jint idx ), { sayInt( env, "onPurchasedHints", idx ); } )
NATIVE( void, onPurchasedUndo, ( JNIEnv *env, jobject self, jint idx ), { sayInt( env, "onPurchasedUndo", idx ); } )
NATIVE( void, onPurchasedBombs, ( JNIEnv *env, jobject self, jint idx ), { sayInt( env, "onPurchasedBombs", idx ); } )
NATIVE( void, onUnpurchasedWorld, ( JNIEnv *env, jobject self, jint idx ), { sayInt( env, "onUnpurchasedWorld", idx ); } )
NATIVE( void, onFailedPurchase, ( JNIEnv *env, jobject self ), { say( env, "onFailedPurchase" ); } )
NATIVE( void, onMoreFromIxberenLoaded, ( JNIEnv *env, jobject self, jboolean success ), { sayInt( env, "onMoreFromIxberenLoaded", success ); } )
NATIVE( void, onFilesLoaded, ( JNIEnv *env, jobject self, jboolean success ), { sayInt( env, "onFilesLoaded", success ); } )

/* Only the generic activity sells the no-ads item. */
JNIEXPORT void JNICALL Java_com_ixberen_libgrandpa_MyNativeActivity_broadcastPriceNoAds( JNIEnv *env, jobject self, jstring price )
{
    sayPrice( env, "broadcastPriceNoAds", 0, price );
}

JNIEXPORT void JNICALL Java_com_ixberen_libgrandpa_MyNativeActivity_onPurchasedNoAds( JNIEnv *env, jobject self )
{
    say( env, "onPurchasedNoAds" );
}

JNIEXPORT void JNICALL Java_com_ixberen_libgrandpa_MyNativeActivity_onUnpurchasedNoAds( JNIEnv *env, jobject self )
{
    say( env, "onUnpurchasedNoAds" );
}
