/*
 * Stand-in for libc++_shared.so, the shared C++ runtime of the Android NDK that the player's
 * native core links against. BPlayerEngine loads it first; the stand-in core (bplayer-jni.c)
 * needs nothing from it, so the library is empty.
 */
