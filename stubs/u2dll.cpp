// Stand-in for the studio's U2DLL library (see standin.h): models of entities, each with a
// metaclass, a GUID, values, owned and referenced entities and a binding.
#include "standin.h"
#include "com_torlavex_tau_TauModelAPI.h"
#include "com_torlavex_tau_ITtdModelAccessImpl.h"
#include "com_torlavex_tau_ITtdEntityImpl.h"
#include "com_torlavex_tau_ITtdModelImpl.h"
#include "com_torlavex_tau_ITtdResourceImpl.h"
#include "com_torlavex_tau_ITtdExpressionImpl.h"
#include "com_torlavex_tau_ITtdPresentationElementImpl.h"
#include "com_torlavex_tau_ITtdSymbolImpl.h"
#include <algorithm>
#include <cstdio>
#include <random>
#include <set>

struct ModelAccess {
    Model* last = nullptr;  // the model it returned last
    std::map<std::string, Model*> projects;
};

static ModelAccess* modelAccess = nullptr;

static std::string newGuid() {
    static std::mt19937_64 random{std::random_device{}()};
    unsigned long long a = random(), b = random();
    char g[40];
    std::snprintf(g, sizeof g, "%08llx-%04llx-%04llx-%04llx-%012llx", a >> 32, (a >> 16) & 0xffff, a & 0xffff,
                  b >> 48, b & 0xffffffffffffULL);
    return g;
}

static Entity* make(Model* m, const std::string& meta, const std::string& guid = "") {
    Entity* e = new Entity;
    e->meta = meta;
    e->guid = guid.empty() ? newGuid() : guid;
    e->model = m;
    m->all.push_back(e);
    return e;
}

static Model* newModel() {
    Model* m = new Model;
    m->meta = "Model";
    m->guid = newGuid();
    m->model = m;
    return m;
}

static Entity* findByGuid(Model* m, const std::string& guid) {
    for (Entity* e : m->all)
        if (e->guid == guid) return e;
    return nullptr;
}

jobject wrap(JNIEnv* env, Entity* e) {
    if (!e) return nullptr;
    return wrapAs(env, e->meta == "Model" ? "ITtdModelImpl" : e->meta == "Resource" ? "ITtdResourceImpl"
                       : e->kindOf("Expression") ? "ITtdExpressionImpl" : e->kindOf("Symbol") ? "ITtdSymbolImpl"
                       : e->kindOf("Diagram") ? "ITtdPresentationElementImpl" : "ITtdEntityImpl", e);
}

static Entity* me(JNIEnv* env, jobject self) { return ptr<Entity>(env, self); }

static Model* modelOf(JNIEnv* env, jobject self) { return static_cast<Model*>(me(env, self)); }

static std::string describe(Entity* e) { return e->name().empty() ? e->meta : e->meta + " '" + e->name() + "'"; }

static const std::vector<Entity*>& feature(Entity* e, const std::string& f) {
    static const std::vector<Entity*> none;
    auto it = e->features.find(f);
    return it == e->features.end() ? none : it->second;
}

// Calls f(feature, child) for each owned child of e.
template <class F> void eachChild(Entity* e, F f) {
    for (auto& [name, held] : e->features)
        for (Entity* c : std::vector<Entity*>(held))
            if (e->owns(name, c)) f(name, c);
}

// Calls f for the model and each entity in it.
template <class F> void eachInModel(Model* m, F f) {
    f(m);
    for (Entity* e : std::vector<Entity*>(m->all)) f(e);
}

static void detach(Entity* e) {
    if (!e->owner) return;
    auto& held = e->owner->features[e->feature];
    held.erase(std::find(held.begin(), held.end(), e));
    e->owner = nullptr;
    e->feature.clear();
}

// Puts e into to's feature f at pos (-1: the end); owned when it had no owner.
static void insert(Entity* to, const std::string& f, Entity* e, int pos) {
    auto& held = to->features[f];
    held.insert(pos < 0 || pos > (int)held.size() ? held.end() : held.begin() + pos, e);
    if (!e->owner) {
        e->owner = to;
        e->feature = f;
    }
}

// Sets v[i]: -1 makes x the whole array, an index up to the length replaces or appends.
// Returns what was replaced.
template <class T> std::vector<T> put(std::vector<T>& v, const T& x, int i, const std::string& what) {
    std::vector<T> old;
    if (i == -1) {
        old.swap(v);
        v.push_back(x);
    } else if (i >= 0 && i < (int)v.size()) {
        old.push_back(v[i]);
        v[i] = x;
    } else if (i == (int)v.size()) {
        v.push_back(x);
    } else {
        throw Refused{what + " has no index " + std::to_string(i)};
    }
    return old;
}

// The entity at index i of feature f (-1: the first, or null).
static Entity* at(Entity* e, const std::string& f, int i) {
    auto& held = feature(e, f);
    if (i == -1) return held.empty() ? nullptr : held[0];
    if (i < 0 || i >= (int)held.size()) throw Refused{f + " has no index " + std::to_string(i)};
    return held[i];
}

J(void, TauModelAPI, intializeModelAccess)(JNIEnv*, jclass) {
    if (!modelAccess) modelAccess = new ModelAccess;
}

J(void, TauModelAPI, finalizeModelAccess)(JNIEnv*, jclass) { modelAccess = nullptr; }

J(jobject, TauModelAPI, getModelAccess)(JNIEnv* env, jclass) { return wrapAs(env, "ITtdModelAccessImpl", modelAccess); }

WRAPPER(ITtdModelAccessImpl, "{3C8E5B20-7A41-4D9F-8E62-1B0A9C4D7E01}")
WRAPPER(ITtdEntityImpl, "{3C8E5B20-7A41-4D9F-8E62-1B0A9C4D7E02}")
WRAPPER(ITtdModelImpl, "{3C8E5B20-7A41-4D9F-8E62-1B0A9C4D7E03}")
WRAPPER(ITtdResourceImpl, "{3C8E5B20-7A41-4D9F-8E62-1B0A9C4D7E04}")
WRAPPER(ITtdExpressionImpl, "{3C8E5B20-7A41-4D9F-8E62-1B0A9C4D7E05}")
WRAPPER(ITtdPresentationElementImpl, "{3C8E5B20-7A41-4D9F-8E62-1B0A9C4D7E06}")
WRAPPER(ITtdSymbolImpl, "{3C8E5B20-7A41-4D9F-8E62-1B0A9C4D7E07}")

J(jobject, ITtdModelAccessImpl, createModel)(JNIEnv* env, jobject self) {
    return wrap(env, ptr<ModelAccess>(env, self)->last = newModel());
}

J(void, ITtdModelAccessImpl, writeMessage)(JNIEnv* env, jobject, jstring message) {
    std::printf("%s\n", str(env, message).c_str());
    std::fflush(stdout);
}

J(jobject, ITtdModelImpl, New)(JNIEnv* env, jobject self, jstring meta) {
    return guard(env, [&] {
        if (str(env, meta).empty()) throw Refused{"no metaclass for a new entity"};
        return wrap(env, make(modelOf(env, self), str(env, meta)));
    });
}

J(jobject, ITtdModelImpl, findByGuid)(JNIEnv* env, jobject self, jstring guid) {
    return wrap(env, findByGuid(modelOf(env, self), str(env, guid)));
}

J(jstring, ITtdEntityImpl, getValue)(JNIEnv* env, jobject self, jstring name, jint i) {
    return guard(env, [&] {
        Entity* e = me(env, self);
        std::string n = str(env, name);
        auto it = e->values.find(n);
        if (n != "Guid" && it == e->values.end()) throw Refused{describe(e) + " has no value " + n};
        const std::vector<std::string> v = n == "Guid" ? std::vector<std::string>{e->guid} : it->second;
        if (i == -1) {
            std::string all;
            for (auto& s : v) all += (all.empty() ? "" : ",") + s;
            return jstr(env, all);
        }
        if (i < 0 || i >= (int)v.size()) throw Refused{n + " has no index " + std::to_string(i)};
        return jstr(env, v[i]);
    });
}

J(void, ITtdEntityImpl, setValue)(JNIEnv* env, jobject self, jstring name, jstring value, jint i) {
    guard(env, [&] { put(me(env, self)->values[str(env, name)], str(env, value), i, str(env, name)); });
}

J(jobject, ITtdEntityImpl, getEntity)(JNIEnv* env, jobject self, jstring name, jint i) {
    return guard(env, [&] { return wrap(env, at(me(env, self), str(env, name), i)); });
}

J(jobject, ITtdEntityImpl, getEntities)(JNIEnv* env, jobject self, jstring name) {
    jobject list = newList(env);
    for (Entity* e : feature(me(env, self), str(env, name))) add(env, list, wrap(env, e));
    return list;
}

J(void, ITtdEntityImpl, setEntity)(JNIEnv* env, jobject self, jstring name, jobject entity, jint i) {
    guard(env, [&] {
        Entity *e = me(env, self), *x = ptr<Entity>(env, entity);
        std::string n = str(env, name);
        if (!x) throw Refused{"no entity to set in " + n};
        bool unowned = !x->owner;
        for (Entity* old : put(e->features[n], x, i, n))
            if (old != x && e->owns(n, old)) old->owner = nullptr, old->feature.clear();
        if (unowned) x->owner = e, x->feature = n;
    });
}

J(jobject, ITtdEntityImpl, create)(JNIEnv* env, jobject self, jstring name, jboolean, jstring meta) {
    return guard(env, [&] {
        Entity* e = me(env, self);
        std::string n = str(env, name), m = str(env, meta);
        Entity* c = make(e->model, m.empty() ? n : m);
        insert(e, n, c, -1);
        return wrap(env, c);
    });
}

J(jobject, ITtdEntityImpl, createInstance)(JNIEnv* env, jobject self) {
    Entity* e = me(env, self);
    Entity* instance = make(e->model, "Instance");
    instance->features["Type"].push_back(e);
    return wrap(env, instance);
}

J(jobject, ITtdEntityImpl, getOwner)(JNIEnv* env, jobject self) { return wrap(env, me(env, self)->owner); }

J(jobject, ITtdEntityImpl, getModel)(JNIEnv* env, jobject self) { return wrap(env, me(env, self)->model); }

J(jstring, ITtdEntityImpl, getMetaClassName)(JNIEnv* env, jobject self) { return jstr(env, me(env, self)->meta); }

J(jstring, ITtdEntityImpl, getContainerMetaFeature)(JNIEnv* env, jobject self) {
    return jstr(env, me(env, self)->feature);
}

J(jboolean, ITtdEntityImpl, isKindOf)(JNIEnv* env, jobject self, jstring meta) {
    return me(env, self)->kindOf(str(env, meta));
}

J(jstring, ITtdEntityImpl, getDescriptiveName)(JNIEnv* env, jobject self) { return jstr(env, describe(me(env, self))); }

J(jobject, ITtdEntityImpl, findByName)(JNIEnv* env, jobject self, jstring name) {
    Entity* found = nullptr;
    eachChild(me(env, self), [&](const std::string&, Entity* c) {
        if (!found && c->values.count("Name") && c->name() == str(env, name)) found = c;
    });
    return wrap(env, found);
}

static void subtree(Entity* e, std::set<Entity*>& out) {
    out.insert(e);
    eachChild(e, [&](const std::string&, Entity* c) { subtree(c, out); });
}

J(void, ITtdEntityImpl, delete)(JNIEnv* env, jobject self) {
    Entity* e = me(env, self);
    std::set<Entity*> gone;
    subtree(e, gone);
    detach(e);
    auto isGone = [&](Entity* x) { return gone.count(x) > 0; };
    for (Entity* x : gone) x->inModel = false;
    auto& all = e->model->all;
    all.erase(std::remove_if(all.begin(), all.end(), isGone), all.end());
    eachInModel(e->model, [&](Entity* x) {
        for (auto& [f, held] : x->features) held.erase(std::remove_if(held.begin(), held.end(), isGone), held.end());
    });
}

J(void, ITtdEntityImpl, unlinkFromOwner)(JNIEnv* env, jobject self) { detach(me(env, self)); }

J(void, ITtdEntityImpl, replace)(JNIEnv* env, jobject self, jobject by) {
    Entity *e = me(env, self), *b = ptr<Entity>(env, by);
    if (!b || b == e) return;
    if (Entity* owner = e->owner) {
        std::string f = e->feature;
        detach(b);
        auto& held = owner->features[f];
        *std::find(held.begin(), held.end(), e) = b;
        b->owner = owner, b->feature = f;
        e->owner = nullptr, e->feature.clear();
    }
    eachInModel(e->model, [&](Entity* x) {
        for (auto& [f, held] : x->features)
            std::replace(held.begin(), held.end(), e, b);
        if (x->binding == e) x->binding = b;
    });
}

J(void, ITtdEntityImpl, move)(JNIEnv* env, jobject self, jobject to, jstring name, jint position) {
    guard(env, [&] {
        Entity *e = me(env, self), *t = ptr<Entity>(env, to);
        if (!t) throw Refused{"no place to move " + describe(e) + " to"};
        for (Entity* a = t; a; a = a->owner)
            if (a == e) throw Refused{"cannot move " + describe(e) + " into " + describe(t)};
        std::string f = str(env, name).empty() ? e->feature : str(env, name);
        detach(e);
        insert(t, f, e, position);
    });
}

static Entity* copy(Entity* e, bool noDiagrams) {
    Entity* c = make(e->model, e->meta);
    c->values = e->values;
    c->binding = e->binding;
    for (auto& [f, held] : e->features)
        for (Entity* x : held)
            if (!e->owns(f, x)) c->features[f].push_back(x);
            else if (!noDiagrams || !x->kindOf("Diagram")) insert(c, f, copy(x, noDiagrams), -1);
    return c;
}

J(jobject, ITtdEntityImpl, clone)(JNIEnv* env, jobject self, jboolean, jboolean noDiagrams) {
    return wrap(env, copy(me(env, self), noDiagrams));
}

J(void, ITtdEntityImpl, bind)(JNIEnv* env, jobject self, jstring asType) {
    guard(env, [&] {
        Entity* e = me(env, self);
        std::string type = str(env, asType);
        for (Entity* scope = e->owner; scope; scope = scope->owner) {
            Entity* found = nullptr;
            eachChild(scope, [&](const std::string&, Entity* c) {
                if (!found && c != e && c->name() == e->name() && (type.empty() || c->kindOf(type))) found = c;
            });
            if (found) return void(e->binding = found);
        }
        throw Refused{"nothing to bind " + describe(e) + " to"};
    });
}

J(void, ITtdEntityImpl, locate)(JNIEnv* env, jobject self) {
    guard(env, [&] {
        Entity* e = me(env, self);
        if (!e->binding) throw Refused{describe(e) + " is not bound"};
        if (!e->binding->inModel) throw Refused{describe(e) + " is bound to " + describe(e->binding) + ", no longer in the model"};
    });
}

J(jobject, ITtdEntityImpl, getReference)(JNIEnv* env, jobject self, jstring name, jint i) {
    return guard(env, [&] {
        Entity* e = me(env, self);
        Entity* x = at(e, str(env, name), i);
        if (x && x->binding) return wrap(env, x->binding);
        if (x && e->owns(str(env, name), x)) throw Refused{describe(x) + " in " + str(env, name) + " is no reference"};
        return wrap(env, x);
    });
}

J(jobject, ITtdEntityImpl, getReferingEntities)(JNIEnv* env, jobject self, jstring name) {
    Entity* e = me(env, self);
    std::string n = str(env, name);
    jobject list = newList(env);
    eachInModel(e->model, [&](Entity* x) {
        for (auto& [f, held] : x->features)
            if (n.empty() || f == n)
                for (Entity* r : held)
                    if ((r == e && !x->owns(f, r)) || r->binding == e) return add(env, list, wrap(env, x));
    });
    return list;
}

static Entity* taggedValue(Entity* e, const std::string& name) {
    for (Entity* t : feature(e, "TaggedValue"))
        if (e->owns("TaggedValue", t) && t->name() == name) return t;
    return nullptr;
}

J(void, ITtdEntityImpl, setTaggedValue)(JNIEnv* env, jobject self, jstring name, jstring value, jboolean create) {
    guard(env, [&] {
        Entity* e = me(env, self);
        Entity* t = taggedValue(e, str(env, name));
        if (!t && !create) throw Refused{describe(e) + " has no tagged value " + str(env, name)};
        if (!t) {
            insert(e, "TaggedValue", t = make(e->model, "TaggedValue"), -1);
            t->values["Name"] = {str(env, name)};
        }
        t->values["Value"] = {str(env, value)};
    });
}

J(jobject, ITtdEntityImpl, getTaggedValue)(JNIEnv* env, jobject self, jstring name, jboolean recursive) {
    for (Entity* e = me(env, self); e; e = recursive ? e->owner : nullptr)
        if (Entity* t = taggedValue(e, str(env, name))) return wrap(env, t);
    return nullptr;
}

J(jobject, ITtdEntityImpl, applyStereotype)(JNIEnv* env, jobject self, jobject stereotype, jobject kind, jobject where) {
    return guard(env, [&] {
        Entity *e = me(env, self), *s = ptr<Entity>(env, stereotype), *w = ptr<Entity>(env, where);
        if (!s) throw Refused{"no stereotype to apply to " + describe(e)};
        jint k = env->CallIntMethod(kind, env->GetMethodID(env->GetObjectClass(kind), "ordinal", "()I"));
        std::string text = k == 0 ? s->guid : s->name();
        if (k >= 2) {  // qualified: the names from the root, or from below the owner shared with where
            std::set<Entity*> shared;
            for (Entity* x = w ? w : e->owner; k > 2 && x; x = x->owner) shared.insert(x);
            for (Entity* x = s->owner; x && !shared.count(x); x = x->owner)
                if (!x->name().empty()) text = x->name() + "::" + text;
        }
        Entity* instance = make(e->model, "StereotypeInstance");
        insert(e, "StereotypeInstance", instance, -1);
        instance->features["Stereotype"].push_back(s);
        instance->values["Name"] = {text};
        return wrap(env, instance);
    });
}

J(jboolean, ITtdEntityImpl, hasAppliedStereotype)(JNIEnv* env, jobject self, jstring name, jboolean direct) {
    for (Entity* e = me(env, self); e; e = direct ? nullptr : e->owner)
        for (Entity* instance : feature(e, "StereotypeInstance"))
            for (Entity* s : feature(instance, "Stereotype"))
                if ((s->binding ? s->binding : s)->name() == str(env, name)) return true;
    return false;
}

// Visits e and, unless the callback skips them, its owned children and, when not filtered, the
// entities it holds as references (without going into them). False once the callback threw.
static bool visit(JNIEnv* env, jobject callback, Entity* e, bool filtered, bool deep) {
    jclass c = env->FindClass("com/torlavex/tau/ITtdMetaVisitCallback");
    jobject w = wrap(env, e);
    bool skip = env->CallBooleanMethod(callback, env->GetMethodID(c, "onVisitedEntity", "(Lcom/torlavex/tau/ITtdEntity;)Z"), w);
    if (env->ExceptionCheck()) return false;
    if (deep && !skip)
        for (auto& [f, held] : e->features)
            for (Entity* x : std::vector<Entity*>(held))
                if ((!filtered || e->owns(f, x)) && !visit(env, callback, x, filtered, e->owns(f, x))) return false;
    env->CallVoidMethod(callback, env->GetMethodID(c, "onAfterVisitedEntity", "(Lcom/torlavex/tau/ITtdEntity;)V"), w);
    env->DeleteLocalRef(w);
    return !env->ExceptionCheck();
}

J(void, ITtdEntityImpl, metaVisit)(JNIEnv* env, jobject self, jobject callback, jboolean filtered) {
    visit(env, callback, me(env, self), filtered, true);
}
