// Plain stand-in for the modelling studio's native libraries, which are a whole host program and
// not rebuilt here: only enough of them, written from the Java wrappers in src/main, for those
// wrappers to run (see README.md). This header is shared by the four stand-in libraries.
#pragma once
#include <jni.h>
#include <unistd.h>
#include <cstdio>
#include <fstream>
#include <functional>
#include <map>
#include <string>
#include <vector>

#define J(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_torlavex_tau_##cls##_##name
// finalize releases nothing (objects live as long as their model); getGUID is the interface id
#define WRAPPER(cls, iid) \
    J(void, cls, finalize)(JNIEnv*, jobject) {} \
    J(jstring, cls, getGUID)(JNIEnv* env, jclass) { return env->NewStringUTF(iid); }

// A refused call; guard turns it into an APIError.
struct Refused { std::string message; };

// Runs f; a refusal becomes an APIError when the Java declaration throws one, else a null result.
template <class F> auto guard(JNIEnv* env, F f, bool raise = true) -> decltype(f()) {
    try {
        return f();
    } catch (const Refused& r) {
        if (raise) env->ThrowNew(env->FindClass("com/torlavex/tau/APIError"), r.message.c_str());
        return decltype(f())();
    }
}

inline std::string str(JNIEnv* env, jstring s) {
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

inline jstring jstr(JNIEnv* env, const std::string& s) { return env->NewStringUTF(s.c_str()); }

// The C++ object behind a wrapper (its CppObjectWrapper.address), or null.
template <class T> T* ptr(JNIEnv* env, jobject o) {
    if (!o) return nullptr;
    jclass c = env->FindClass("com/torlavex/tau/CppObjectWrapper");
    return reinterpret_cast<T*>(env->GetLongField(o, env->GetFieldID(c, "address", "J")));
}

// A new wrapper of class com.torlavex.tau.<cls> around p, or null.
inline jobject wrapAs(JNIEnv* env, const std::string& cls, void* p) {
    if (!p) return nullptr;
    jclass c = env->FindClass(("com/torlavex/tau/" + cls).c_str());
    return env->NewObject(c, env->GetMethodID(c, "<init>", "(J)V"), reinterpret_cast<jlong>(p));
}

inline jobject newList(JNIEnv* env) {
    jclass c = env->FindClass("java/util/ArrayList");
    return env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
}

inline void add(JNIEnv* env, jobject list, jobject o) {
    jclass c = env->FindClass("java/util/ArrayList");
    env->CallBooleanMethod(list, env->GetMethodID(c, "add", "(Ljava/lang/Object;)Z"), o);
}

// Prints a line on standard output at once.
inline void printLine(const std::string& line) {
    std::printf("%s\n", line.c_str());
    std::fflush(stdout);
}

// This machine's name.
inline std::string hostName() {
    char name[256] = "";
    gethostname(name, sizeof name - 1);
    return name;
}

// The non-empty lines of a file, each as a path relative to the file's folder; false when unreadable.
inline bool readPaths(const std::string& file, std::vector<std::string>& paths) {
    std::ifstream in(file);
    if (!in) return false;
    std::string dir = file.substr(0, file.find_last_of('/') + 1), line;
    while (std::getline(in, line))
        if (!line.empty()) paths.push_back(line[0] == '/' ? line : dir + line);
    return true;
}

struct Model;

struct Entity {
    std::string meta, guid;
    Model* model = nullptr;
    Entity* owner = nullptr;
    std::string feature;  // the owner's feature that holds it
    Entity* binding = nullptr;
    bool inModel = true;
    std::map<std::string, std::vector<std::string>> values;
    std::map<std::string, std::vector<Entity*>> features;

    bool kindOf(const std::string& m) const {
        return meta.size() >= m.size() && meta.compare(meta.size() - m.size(), m.size(), m) == 0;
    }
    bool owns(const std::string& f, const Entity* e) const { return e->owner == this && e->feature == f; }
    std::string name() const {
        auto v = values.find("Name");
        return v == values.end() || v->second.empty() ? "" : v->second[0];
    }
};

struct Model : Entity {
    std::vector<Entity*> all;
};

// U2DLL: the wrapper that fits e's metaclass, or null.
jobject wrap(JNIEnv* env, Entity* e);
// U2DLL: reads a project file into a new model, reporting each model file with the name of its
// MessageSeverity; a missing project file is refused.
Model* loadProject(const std::string& path, const std::function<void(const std::string&, const char*)>& report);

struct Tcl_Interp;
struct Workspace;

struct App {
    int pid;
    std::map<std::string, std::string> properties;
    Tcl_Interp* tcl;
    Workspace* workspace = nullptr;
};

// Studio: the registered applications, and a new registered one.
std::vector<App*>& runningApps();
App* startApp();
