// Stand-in for the studio's Studio library (see standin.h): applications run inside this process,
// each with its properties, a Tcl interpreter and an active workspace. A workspace file lists
// project files, a project file lists model files, one a line, relative to its own folder.
#include "standin.h"
#include "com_torlavex_tau_TauStudioAPI.h"
#include "com_torlavex_tau_ITtdStudioAccessImpl.h"
#include "com_torlavex_tau_ITtdWorkspaceImpl.h"
#include "com_torlavex_tau_ITtdProjectImpl.h"
#include <pwd.h>
#include <tcl.h>
#include <unistd.h>
#include <algorithm>

struct Project {
    std::string path, name;
    Model* model = nullptr;
};

struct Workspace {
    std::string path;
    std::vector<Project*> projects;
    Project* active = nullptr;
};

static App* studioAccess = nullptr;  // the application this code runs in
static int lastPid = 0;

std::vector<App*>& runningApps() {
    static std::vector<App*> apps;
    return apps;
}

App* startApp() {
    App* a = new App{++lastPid, {}, Tcl_CreateInterp()};
    runningApps().push_back(a);
    return a;
}

static App* app(JNIEnv* env, jobject self) { return ptr<App>(env, self); }

J(void, TauStudioAPI, intializeStudioAccess)(JNIEnv*, jclass) {
    if (!studioAccess) studioAccess = startApp();
}

J(void, TauStudioAPI, finalizeStudioAccess)(JNIEnv*, jclass) {
    auto& apps = runningApps();
    apps.erase(std::remove(apps.begin(), apps.end(), studioAccess), apps.end());
    studioAccess = nullptr;
}

J(jobject, TauStudioAPI, getStudioAccess)(JNIEnv* env, jclass) {
    return wrapAs(env, "ITtdStudioAccessImpl", studioAccess);
}

WRAPPER(ITtdStudioAccessImpl, "{6F1D2A40-5B3C-4E21-9A7D-0C5E8B1F2A01}")
WRAPPER(ITtdWorkspaceImpl, "{6F1D2A40-5B3C-4E21-9A7D-0C5E8B1F2A02}")
WRAPPER(ITtdProjectImpl, "{6F1D2A40-5B3C-4E21-9A7D-0C5E8B1F2A03}")

J(void, ITtdStudioAccessImpl, executeNamedCommand)(JNIEnv* env, jobject self, jstring command) {
    guard(env, [&] {
        Tcl_Interp* tcl = app(env, self)->tcl;
        Tcl_Obj* word = Tcl_NewStringObj(str(env, command).c_str(), -1);
        Tcl_IncrRefCount(word);
        int rc = Tcl_EvalObjv(tcl, 1, &word, 0);
        Tcl_DecrRefCount(word);
        if (rc != TCL_OK) throw Refused{Tcl_GetStringResult(tcl)};
    });
}

J(jstring, ITtdStudioAccessImpl, interpretTclScript)(JNIEnv* env, jobject self, jstring script) {
    Tcl_Interp* tcl = app(env, self)->tcl;
    return jstr(env, Tcl_Eval(tcl, str(env, script).c_str()) == TCL_OK ? "" : Tcl_GetStringResult(tcl));
}

J(jstring, ITtdStudioAccessImpl, getProperty)(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&] {
        auto& properties = app(env, self)->properties;
        auto p = properties.find(str(env, path));
        if (p == properties.end()) throw Refused{"no property " + str(env, path)};
        return jstr(env, p->second);
    });
}

J(void, ITtdStudioAccessImpl, setProperty)(JNIEnv* env, jobject self, jstring path, jstring value) {
    app(env, self)->properties[str(env, path)] = str(env, value);
}

static jobject openWorkspace(JNIEnv* env, jobject self, const std::string& path) {
    std::vector<std::string> files;
    if (!readPaths(path, files)) throw Refused{"cannot read workspace " + path};
    auto* ws = new Workspace{path};
    for (auto& f : files) {
        std::string name = f.substr(f.find_last_of('/') + 1);
        ws->projects.push_back(new Project{f, name.substr(0, name.find_last_of('.'))});
    }
    app(env, self)->workspace = ws;
    return wrapAs(env, "ITtdWorkspaceImpl", ws);
}

J(jobject, ITtdStudioAccessImpl, openWorkspace)(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&] { return openWorkspace(env, self, str(env, path)); });
}

J(jobject, ITtdStudioAccessImpl, newWorkspace)(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&] {
        std::string p = str(env, path);
        if (access(p.c_str(), F_OK) == 0) throw Refused{"workspace exists: " + p};
        if (!std::ofstream(p)) throw Refused{"cannot write workspace " + p};
        return openWorkspace(env, self, p);
    });
}

static Project* findProject(Workspace* ws, const std::string& name) {
    for (Project* p : ws->projects)
        if (p->name == name) return p;
    return nullptr;
}

J(jobject, ITtdStudioAccessImpl, openProject)(JNIEnv* env, jobject self, jstring name) {
    return guard(env, [&] {
        Workspace* ws = app(env, self)->workspace;
        if (!ws) throw Refused{"no active workspace to open " + str(env, name)};
        Project* p = findProject(ws, str(env, name));
        if (!p) throw Refused{"no project " + str(env, name)};
        return wrapAs(env, "ITtdProjectImpl", p);
    });
}

J(jobject, ITtdStudioAccessImpl, getSelection)(JNIEnv* env, jobject self) {
    Workspace* ws = app(env, self)->workspace;
    return wrapAs(env, "ITtdProjectImpl", ws ? ws->active : nullptr);
}

J(jobject, ITtdStudioAccessImpl, getWorkspace)(JNIEnv* env, jobject self) {
    return wrapAs(env, "ITtdWorkspaceImpl", app(env, self)->workspace);
}

J(jstring, ITtdStudioAccessImpl, getApplicationName)(JNIEnv* env, jobject) { return jstr(env, PRODUCT); }

J(jstring, ITtdStudioAccessImpl, getApplicationPID)(JNIEnv* env, jobject self) {
    return jstr(env, std::to_string(app(env, self)->pid));
}

J(jstring, ITtdStudioAccessImpl, getApplicationVersion)(JNIEnv* env, jobject) { return jstr(env, VERSION); }

J(jstring, ITtdStudioAccessImpl, getApplicationUserName)(JNIEnv* env, jobject) {
    passwd* user = getpwuid(geteuid());
    return jstr(env, std::string(user ? user->pw_name : "") + "@" + hostName());
}

// There is no window to raise.
J(void, ITtdStudioAccessImpl, showApplication)(JNIEnv*, jobject) {}

J(jstring, ITtdWorkspaceImpl, getPath)(JNIEnv* env, jobject self) { return jstr(env, ptr<Workspace>(env, self)->path); }

J(jobject, ITtdWorkspaceImpl, getProject)(JNIEnv* env, jobject self, jstring name) {
    return wrapAs(env, "ITtdProjectImpl", findProject(ptr<Workspace>(env, self), str(env, name)));
}

J(jobject, ITtdWorkspaceImpl, getActiveProject)(JNIEnv* env, jobject self) {
    return wrapAs(env, "ITtdProjectImpl", ptr<Workspace>(env, self)->active);
}

J(void, ITtdWorkspaceImpl, setActiveProject)(JNIEnv* env, jobject self, jobject project) {
    ptr<Workspace>(env, self)->active = ptr<Project>(env, project);
}

J(jstring, ITtdProjectImpl, getPath)(JNIEnv* env, jobject self) { return jstr(env, ptr<Project>(env, self)->path); }

J(jstring, ITtdProjectImpl, getName)(JNIEnv* env, jobject self) { return jstr(env, ptr<Project>(env, self)->name); }

// Loads the project's model files once, with its messages on standard output.
J(jobject, ITtdProjectImpl, getModel)(JNIEnv* env, jobject self) {
    return guard(env, [&] {
        Project* p = ptr<Project>(env, self);
        if (!p->model)
            p->model = loadProject(p->path, [](const std::string& message, const char*) { printLine(message); });
        return wrap(env, p->model);
    }, false);
}
