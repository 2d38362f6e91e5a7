// Stand-in for the studio's version info library (see standin.h): reports what the build passes in.
#include "standin.h"
#include "com_torlavex_tau_VersionInfo.h"

J(jstring, VersionInfo, getCharacterEncoding)(JNIEnv* env, jobject) { return jstr(env, ENCODING); }
J(jstring, VersionInfo, getConfiguration)(JNIEnv* env, jobject) { return jstr(env, CONFIGURATION); }
J(jstring, VersionInfo, getProductName)(JNIEnv* env, jobject) { return jstr(env, PRODUCT); }
J(jstring, VersionInfo, getRegistryCompanyName)(JNIEnv* env, jobject) { return jstr(env, COMPANY); }
J(jstring, VersionInfo, getVersionString)(JNIEnv* env, jobject) { return jstr(env, VERSION); }
