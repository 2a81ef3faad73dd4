/*
 * Stand-in for libbplayer-jni.so, the player's native core, which is not part of the sources.
 * It is only a JNI bridge: every native method of BPlayerEngine, BPMediaLib, BPMLUtils and
 * BPWOnFrameAvailableListener is forwarded to the static Java method of the same name in
 * stubs/java/com/nortalix/bsplayeran/NativeCoreStub.java (player core) or
 * NativeMediaLibStub.java (media library), with the calling object as first argument of
 * instance methods. The class is looked up on every call from the native method's own thread,
 * so it comes from the caller's class loader (Robolectric's sandbox). A Java exception thrown
 * there stays pending and is rethrown when the native method returns.
 */
#include <jni.h>

#define PKG "com/nortalix/bsplayeran/"
#define CORE PKG "NativeCoreStub"
#define MLIB PKG "NativeMediaLibStub"

#define ENGINE "L" PKG "BPlayerEngine;"
#define MEDIALIB "L" PKG "BPMediaLib;"
#define MLUTILS "L" PKG "BPMLUtils;"
#define FRAMELISTENER "L" PKG "BPWOnFrameAvailableListener;"
#define ITEMINFO "L" PKG "BPBaseEngine$BPItemInfo;"
#define SUBINFO "L" PKG "BPBaseEngine$BPSubtitleInfo;"
#define VIDEOPAI "L" PKG "BPBaseEngine$BPVideoPAI;"
#define CPCALLBACK "L" PKG "BPBaseEngine$BPContentProviderCb;"
#define B2GOSTATUS "L" PKG "BPBaseEngine$BPB2GoStatus;"
#define STRING "Ljava/lang/String;"
#define CONTEXT "Landroid/content/Context;"
#define BITMAP "Landroid/graphics/Bitmap;"

static jmethodID find(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *c)
{
    *c = (*env)->FindClass(env, cls);
    return *c ? (*env)->GetStaticMethodID(env, *c, name, sig) : NULL;
}

/* Calls cls.name(sig) and returns its result (0/null if the method is not found). */
#define FORWARD(Type, cls, name, sig, ...) \
    jclass c; jmethodID m = find(env, cls, name, sig, &c); \
    return m ? (*env)->CallStatic##Type##Method(env, c, m, ##__VA_ARGS__) : 0;

#define FORWARD_VOID(cls, name, sig, ...) \
    jclass c; jmethodID m = find(env, cls, name, sig, &c); \
    if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__);

#define ENGINE_FN(ret, name) JNIEXPORT ret JNICALL Java_com_nortalix_bsplayeran_BPlayerEngine_##name
#define MEDIALIB_FN(ret, name) JNIEXPORT ret JNICALL Java_com_nortalix_bsplayeran_BPMediaLib_##name
#define MLUTILS_FN(ret, name) JNIEXPORT ret JNICALL Java_com_nortalix_bsplayeran_BPMLUtils_##name

/* ---- BPlayerEngine: lifecycle and surface ---- */

ENGINE_FN(jint, initBPCore)(JNIEnv *env, jobject self, jstring dbPath, jobject context)
{ FORWARD(Int, CORE, "initBPCore", "(" ENGINE STRING CONTEXT ")I", self, dbPath, context) }

ENGINE_FN(void, deinitBPCore)(JNIEnv *env, jobject self)
{ FORWARD_VOID(CORE, "deinitBPCore", "(" ENGINE ")V", self) }

ENGINE_FN(void, dummyFunc)(JNIEnv *env, jobject self, jlong handle, jlong jniHandle)
{ FORWARD_VOID(CORE, "dummyFunc", "(" ENGINE "JJ)V", self, handle, jniHandle) }

ENGINE_FN(void, setJNISurface)(JNIEnv *env, jobject self, jobject surface, jint w, jint h, jboolean attach)
{ FORWARD_VOID(CORE, "setJNISurface", "(" ENGINE "Landroid/view/Surface;IIZ)V", self, surface, w, h, attach) }

ENGINE_FN(void, setPositionSize)(JNIEnv *env, jobject self, jobject unit, jobject rect, jboolean rel, jint w, jint h)
{ FORWARD_VOID(CORE, "setPositionSize", "(" ENGINE "Landroid/graphics/RectF;Landroid/graphics/Rect;ZII)V",
               self, unit, rect, rel, w, h) }

ENGINE_FN(jint, getCpuFamily)(JNIEnv *env, jclass cls)
{ FORWARD(Int, CORE, "getCpuFamily", "()I") }

ENGINE_FN(jint, varUtils)(JNIEnv *env, jclass cls, jstring path, jint mode)
{ FORWARD(Int, CORE, "varUtils", "(" STRING "I)I", path, mode) }

/* ---- BPlayerEngine: open, close and state ---- */

ENGINE_FN(jint, mediaOpenURL)(JNIEnv *env, jobject self, jstring url, jint param, jint flags)
{ FORWARD(Int, CORE, "mediaOpenURL", "(" ENGINE STRING "II)I", self, url, param, flags) }

ENGINE_FN(void, mediaOpenPlayList)(JNIEnv *env, jobject self, jlong pqId, jlong itemId, jint fpmod, jint flags)
{ FORWARD_VOID(CORE, "mediaOpenPlayList", "(" ENGINE "JJII)V", self, pqId, itemId, fpmod, flags) }

ENGINE_FN(jint, mediaLoadExtStream)(JNIEnv *env, jobject self, jint type, jstring path)
{ FORWARD(Int, CORE, "mediaLoadExtStream", "(" ENGINE "I" STRING ")I", self, type, path) }

ENGINE_FN(jint, mediaLoadSubtitle)(JNIEnv *env, jobject self, jstring path)
{ FORWARD(Int, CORE, "mediaLoadSubtitle", "(" ENGINE STRING ")I", self, path) }

ENGINE_FN(void, mediaClose)(JNIEnv *env, jobject self, jboolean wait)
{ FORWARD_VOID(CORE, "mediaClose", "(" ENGINE "Z)V", self, wait) }

ENGINE_FN(jboolean, mediaIsOpen)(JNIEnv *env, jobject self)
{ FORWARD(Boolean, CORE, "mediaIsOpen", "(" ENGINE ")Z", self) }

ENGINE_FN(void, setMediaState)(JNIEnv *env, jobject self, jint state)
{ FORWARD_VOID(CORE, "setMediaState", "(" ENGINE "I)V", self, state) }

ENGINE_FN(jint, getMediaState)(JNIEnv *env, jobject self)
{ FORWARD(Int, CORE, "getMediaState", "(" ENGINE ")I", self) }

ENGINE_FN(void, setMediaPosition)(JNIEnv *env, jobject self, jint ms)
{ FORWARD_VOID(CORE, "setMediaPosition", "(" ENGINE "I)V", self, ms) }

ENGINE_FN(void, setMediaPosition2)(JNIEnv *env, jobject self, jint ms)
{ FORWARD_VOID(CORE, "setMediaPosition2", "(" ENGINE "I)V", self, ms) }

ENGINE_FN(jint, getMediaPosition)(JNIEnv *env, jobject self)
{ FORWARD(Int, CORE, "getMediaPosition", "(" ENGINE ")I", self) }

ENGINE_FN(jint, getMediaDuration)(JNIEnv *env, jobject self)
{ FORWARD(Int, CORE, "getMediaDuration", "(" ENGINE ")I", self) }

/* ---- BPlayerEngine: streams, subtitles and picture ---- */

ENGINE_FN(jint, getNumStreams)(JNIEnv *env, jobject self, jint type)
{ FORWARD(Int, CORE, "getNumStreams", "(" ENGINE "I)I", self, type) }

ENGINE_FN(jint, getStreamInfo)(JNIEnv *env, jobject self, jint type, jint idx, jobject info)
{ FORWARD(Int, CORE, "getStreamInfo", "(" ENGINE "II" ITEMINFO ")I", self, type, idx, info) }

ENGINE_FN(jint, getSubtitleInfo)(JNIEnv *env, jobject self, jint idx, jobject info)
{ FORWARD(Int, CORE, "getSubtitleInfo", "(" ENGINE "I" SUBINFO ")I", self, idx, info) }

ENGINE_FN(jint, getSubtitle)(JNIEnv *env, jobject self, jint timeMs, jobject out)
{ FORWARD(Int, CORE, "getSubtitle", "(" ENGINE "ILjava/lang/StringBuffer;)I", self, timeMs, out) }

ENGINE_FN(jint, getSubtitleBmp)(JNIEnv *env, jobject self, jint timeMs, jobject bmp)
{ FORWARD(Int, CORE, "getSubtitleBmp", "(" ENGINE "I" BITMAP ")I", self, timeMs, bmp) }

ENGINE_FN(void, setSubtitleEnc)(JNIEnv *env, jobject self, jstring charset)
{ FORWARD_VOID(CORE, "setSubtitleEnc", "(" ENGINE STRING ")V", self, charset) }

ENGINE_FN(jint, searchOnlineSubtitles)(JNIEnv *env, jobject self)
{ FORWARD(Int, CORE, "searchOnlineSubtitles", "(" ENGINE ")I", self) }

ENGINE_FN(jint, getOnlineSubtitleInfo)(JNIEnv *env, jobject self, jint idx, jobject info)
{ FORWARD(Int, CORE, "getOnlineSubtitleInfo", "(" ENGINE "I" SUBINFO ")I", self, idx, info) }

ENGINE_FN(void, downloadOnlineSubs)(JNIEnv *env, jobject self, jint idx)
{ FORWARD_VOID(CORE, "downloadOnlineSubs", "(" ENGINE "I)V", self, idx) }

ENGINE_FN(jboolean, getCurrentImage)(JNIEnv *env, jobject self, jobject bmp)
{ FORWARD(Boolean, CORE, "getCurrentImage", "(" ENGINE BITMAP ")Z", self, bmp) }

ENGINE_FN(jboolean, procAmpOper)(JNIEnv *env, jobject self, jobject pai, jboolean get)
{ FORWARD(Boolean, CORE, "procAmpOper", "(" ENGINE VIDEOPAI "Z)Z", self, pai, get) }

ENGINE_FN(jstring, mediaGetCurrentTitle)(JNIEnv *env, jobject self)
{ FORWARD(Object, CORE, "mediaGetCurrentTitle", "(" ENGINE ")" STRING, self) }

ENGINE_FN(jstring, getMediaInfo)(JNIEnv *env, jobject self, jstring key)
{ FORWARD(Object, CORE, "getMediaInfo", "(" ENGINE STRING ")" STRING, self, key) }

/* ---- BPlayerEngine: options and metadata ---- */

ENGINE_FN(jint, getSetMiscOptions)(JNIEnv *env, jobject self, jint opt, jint val, jint extra, jstring text)
{ FORWARD(Int, CORE, "getSetMiscOptions", "(" ENGINE "III" STRING ")I", self, opt, val, extra, text) }

ENGINE_FN(jdouble, getSetMiscOptionsD)(JNIEnv *env, jobject self, jint opt, jdouble val)
{ FORWARD(Double, CORE, "getSetMiscOptionsD", "(" ENGINE "ID)D", self, opt, val) }

ENGINE_FN(jint, mdFindInt32)(JNIEnv *env, jobject self, jlong md, jint key)
{ FORWARD(Int, CORE, "mdFindInt32", "(" ENGINE "JI)I", self, md, key) }

ENGINE_FN(jlong, mdFindInt64)(JNIEnv *env, jobject self, jlong md, jint key)
{ FORWARD(Long, CORE, "mdFindInt64", "(" ENGINE "JI)J", self, md, key) }

ENGINE_FN(void, mdFree)(JNIEnv *env, jobject self, jlong md)
{ FORWARD_VOID(CORE, "mdFree", "(" ENGINE "J)V", self, md) }

/* ---- BPlayerEngine: content provider, server and others ---- */

ENGINE_FN(jint, registerCPCBack)(JNIEnv *env, jobject self, jboolean reg, jobject cb)
{ FORWARD(Int, CORE, "registerCPCBack", "(" ENGINE "Z" CPCALLBACK ")I", self, reg, cb) }

ENGINE_FN(jboolean, cpBrowseContent)(JNIEnv *env, jobject self, jint prov, jint item, jint start, jint count)
{ FORWARD(Boolean, CORE, "cpBrowseContent", "(" ENGINE "IIII)Z", self, prov, item, start, count) }

ENGINE_FN(jobjectArray, getCPRootItems)(JNIEnv *env, jobject self)
{ FORWARD(Object, CORE, "getCPRootItems", "(" ENGINE ")[" ITEMINFO, self) }

ENGINE_FN(jint, getB2GoPlaylists)(JNIEnv *env, jobject self, jstring path, jobject status)
{ FORWARD(Int, CORE, "getB2GoPlaylists", "(" ENGINE STRING B2GOSTATUS ")I", self, path, status) }

ENGINE_FN(jint, startHServer)(JNIEnv *env, jobject self, jint port, jboolean start)
{ FORWARD(Int, CORE, "startHServer", "(" ENGINE "IZ)I", self, port, start) }

/* ---- BPWOnFrameAvailableListener ---- */

JNIEXPORT void JNICALL Java_com_nortalix_bsplayeran_BPWOnFrameAvailableListener_onFrameAvailable(
        JNIEnv *env, jobject self, jobject texture)
{ FORWARD_VOID(CORE, "onFrameAvailable", "(" FRAMELISTENER "Landroid/graphics/SurfaceTexture;)V", self, texture) }

/* ---- BPMediaLib ---- */

MEDIALIB_FN(jlong, mlAddToPQ)(JNIEnv *env, jobject self, jlong itemId, jlong sortOrd)
{ FORWARD(Long, MLIB, "mlAddToPQ", "(" MEDIALIB "JJ)J", self, itemId, sortOrd) }

MEDIALIB_FN(jlong, mlCreatePL)(JNIEnv *env, jobject self, jstring title, jlong flags)
{ FORWARD(Long, MLIB, "mlCreatePL", "(" MEDIALIB STRING "J)J", self, title, flags) }

MEDIALIB_FN(jlong, mlAddToPL)(JNIEnv *env, jobject self, jlong plId, jlong itemId, jlong sortOrd)
{ FORWARD(Long, MLIB, "mlAddToPL", "(" MEDIALIB "JJJ)J", self, plId, itemId, sortOrd) }

MEDIALIB_FN(jlong, mlGetPLBN)(JNIEnv *env, jobject self, jstring title)
{ FORWARD(Long, MLIB, "mlGetPLBN", "(" MEDIALIB STRING ")J", self, title) }

MEDIALIB_FN(jlong, mlGetItemId)(JNIEnv *env, jobject self, jstring url)
{ FORWARD(Long, MLIB, "mlGetItemId", "(" MEDIALIB STRING ")J", self, url) }

MEDIALIB_FN(void, mlBeginTransaction)(JNIEnv *env, jobject self)
{ FORWARD_VOID(MLIB, "mlBeginTransaction", "(" MEDIALIB ")V", self) }

MEDIALIB_FN(void, mlEndTransaction)(JNIEnv *env, jobject self)
{ FORWARD_VOID(MLIB, "mlEndTransaction", "(" MEDIALIB ")V", self) }

/* ---- BPMLUtils ---- */

MLUTILS_FN(void, initMLUtils)(JNIEnv *env, jobject self, jlong jniHandle)
{ FORWARD_VOID(MLIB, "initMLUtils", "(" MLUTILS "J)V", self, jniHandle) }

MLUTILS_FN(void, deInitMLUtils)(JNIEnv *env, jobject self)
{ FORWARD_VOID(MLIB, "deInitMLUtils", "(" MLUTILS ")V", self) }

MLUTILS_FN(jint, addFolders)(JNIEnv *env, jobject self, jobjectArray dirs, jboolean recursive)
{ FORWARD(Int, MLIB, "addFolders", "(" MLUTILS "[" STRING "Z)I", self, dirs, recursive) }

MLUTILS_FN(void, startInfoScan)(JNIEnv *env, jobject self)
{ FORWARD_VOID(MLIB, "startInfoScan", "(" MLUTILS ")V", self) }

MLUTILS_FN(void, abortScan)(JNIEnv *env, jobject self)
{ FORWARD_VOID(MLIB, "abortScan", "(" MLUTILS ")V", self) }

MLUTILS_FN(jlong, addItem)(JNIEnv *env, jobject self, jstring url, jboolean addToQueue)
{ FORWARD(Long, MLIB, "addItem", "(" MLUTILS STRING "Z)J", self, url, addToQueue) }

MLUTILS_FN(void, setCacheFolderMaxDim)(JNIEnv *env, jobject self, jstring dir, jint w, jint h)
{ FORWARD_VOID(MLIB, "setCacheFolderMaxDim", "(" MLUTILS STRING "II)V", self, dir, w, h) }
