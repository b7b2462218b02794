/*
 * Stand-in for the native library vhffmpeg, which cannot be had. PelvadorLiveApi loads it before
 * its own library; the stand-in engine (PelvadorLiveApi.c) needs nothing from it, so it is empty.
 */
int vhffmpeg_stand_in;
