// Stand-in for the studio's TauAccess library (see standin.h): finds and starts the applications
// that the Studio stand-in registers; they run inside this process.
#include "standin.h"
#include "com_torlavex_tau_TauAccess.h"
#include <climits>
#include <cstdlib>

static jobject wrapApp(JNIEnv* env, App* a) { return wrapAs(env, "ITtdStudioAccessImpl", a); }

// The running applications whose major version lies in [first, last].
static jobject running(JNIEnv* env, int first, int last) {
    jobject list = newList(env);
    int major = std::atoi(VERSION);
    if (major >= first && major <= last)
        for (App* a : runningApps()) add(env, list, wrapApp(env, a));
    return list;
}

J(jobject, TauAccess, getRunningTauApplications)(JNIEnv* env, jobject) { return running(env, INT_MIN, INT_MAX); }

J(jobject, TauAccess, getRunningTauApplicationsInRange)(JNIEnv* env, jobject, jint first, jint last) {
    return running(env, first, last);
}

J(jobject, TauAccess, startNewTauApplication)(JNIEnv* env, jobject) { return wrapApp(env, startApp()); }

J(jobject, TauAccess, getTauApplicationWithPID)(JNIEnv* env, jobject, jint pid) {
    for (App* a : runningApps())
        if (a->pid == pid) return wrapApp(env, a);
    return nullptr;
}

J(jobject, TauAccess, getTauApplicationAtNetworkLocation)(JNIEnv* env, jobject self, jstring host, jint port) {
    std::string h = str(env, host);
    return h == "localhost" || h == hostName() ? Java_com_torlavex_tau_TauAccess_getTauApplicationWithPID(env, self, port) : nullptr;
}
