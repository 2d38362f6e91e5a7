// Stand-in for the studio's U2DLL library (see standin.h): models of entities, each with a
// metaclass, a GUID, values, owned and referenced entities and a binding; their text and XML
// forms, resource files, agents, expressions and blank diagram images.
#include "standin.h"
#include "com_torlavex_tau_TauModelAPI.h"
#include "com_torlavex_tau_ITtdModelAccessImpl.h"
#include "com_torlavex_tau_ITtdEntityImpl.h"
#include "com_torlavex_tau_ITtdModelImpl.h"
#include "com_torlavex_tau_ITtdResourceImpl.h"
#include "com_torlavex_tau_ITtdExpressionImpl.h"
#include "com_torlavex_tau_ITtdPresentationElementImpl.h"
#include "com_torlavex_tau_ITtdSymbolImpl.h"
#include <libxml/parser.h>
#include <libxml/tree.h>
#include <spawn.h>
#include <sys/wait.h>
#include <tcl.h>
#include <algorithm>
#include <cmath>
#include <cstdint>
#include <random>
#include <set>
#include <sstream>

extern char** environ;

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

static jint ordinal(JNIEnv* env, jobject constant) {
    return env->CallIntMethod(constant, env->GetMethodID(env->GetObjectClass(constant), "ordinal", "()I"));
}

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

J(void, ITtdModelAccessImpl, writeMessage)(JNIEnv* env, jobject, jstring message) { printLine(str(env, message)); }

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
    std::string n = str(env, name);
    eachChild(me(env, self), [&](const std::string&, Entity* c) {
        if (!found && c->values.count("Name") && c->name() == n) found = c;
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
    std::string n = str(env, name);
    for (Entity* e = me(env, self); e; e = recursive ? e->owner : nullptr)
        if (Entity* t = taggedValue(e, n)) return wrap(env, t);
    return nullptr;
}

J(jobject, ITtdEntityImpl, applyStereotype)(JNIEnv* env, jobject self, jobject stereotype, jobject kind, jobject where) {
    return guard(env, [&] {
        Entity *e = me(env, self), *s = ptr<Entity>(env, stereotype), *w = ptr<Entity>(env, where);
        if (!s) throw Refused{"no stereotype to apply to " + describe(e)};
        jint k = ordinal(env, kind);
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
    std::string n = str(env, name);
    for (Entity* e = me(env, self); e; e = direct ? nullptr : e->owner)
        for (Entity* instance : feature(e, "StereotypeInstance"))
            for (Entity* s : feature(instance, "Stereotype"))
                if ((s->binding ? s->binding : s)->name() == n) return true;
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

static std::string quote(const std::string& s) {
    std::string q = "\"";
    for (char c : s) q += c == '"' || c == '\\' ? std::string("\\") + c : std::string(1, c);
    return q + "\"";
}

// Meta "Name"; or Meta "Name" { feature: child ... }
static void unparse(Entity* e, std::string& out) {
    out += e->meta;
    if (e->values.count("Name")) out += " " + quote(e->name());
    std::string body;
    eachChild(e, [&](const std::string& f, Entity* c) {
        body += " " + f + ": ";
        unparse(c, body);
    });
    out += body.empty() ? ";" : " {" + body + " }";
}

J(jstring, ITtdEntityImpl, unparse)(JNIEnv* env, jobject self) {
    std::string text;
    unparse(me(env, self), text);
    return jstr(env, text);
}

// Reads unparse's text back.
struct Parser {
    const std::string& s;
    Model* m;
    size_t i = 0;

    [[noreturn]] void fail(const std::string& what) { throw Refused{what + " at " + std::to_string(i) + " in: " + s}; }
    bool more() {
        while (i < s.size() && std::isspace((unsigned char)s[i])) i++;
        return i < s.size();
    }
    bool next(char c) { return more() && s[i] == c && ++i; }
    void expect(char c) {
        if (!next(c)) fail(std::string("expected '") + c + "'");
    }
    std::string word() {
        more();
        size_t b = i;
        while (i < s.size() && (std::isalnum((unsigned char)s[i]) || s[i] == '_')) i++;
        if (b == i) fail("expected a name");
        return s.substr(b, i - b);
    }
    Entity* entity() {
        Entity* e = make(m, word());
        if (next('"')) {
            std::string name;
            for (; i < s.size() && s[i] != '"'; i++) name += s[i] == '\\' && i + 1 < s.size() ? s[++i] : s[i];
            expect('"');
            e->values["Name"] = {name};
        }
        if (!next('{')) expect(';');
        else
            while (!next('}')) {
                std::string f = word();
                expect(':');
                insert(e, f, entity(), -1);
            }
        return e;
    }
};

// The top-level entities that read makes in m; none of its entities stay when it fails.
template <class F> std::vector<Entity*> undoing(Model* m, F read) {
    size_t before = m->all.size();
    try {
        return read();
    } catch (const Refused&) {
        for (size_t i = before; i < m->all.size(); i++) m->all[i]->inModel = false;
        m->all.resize(before);
        throw;
    }
}

// The top-level entities that read makes, as a list.
template <class F> jobject decoded(JNIEnv* env, Model* m, F read) {
    jobject list = newList(env);
    for (Entity* e : undoing(m, read)) add(env, list, wrap(env, e));
    return list;
}

J(jobject, ITtdModelImpl, parse)(JNIEnv* env, jobject self, jstring text, jstring) {
    return guard(env, [&] {
        std::string s = str(env, text);
        Parser p{s, modelOf(env, self)};
        return decoded(env, p.m, [&] {
            std::vector<Entity*> top;
            while (p.more()) top.push_back(p.entity());
            return top;
        });
    });
}

// <Entity meta guid [feature] [binding]> with <Value name>, owned <Entity feature> and <Ref feature guid>
static xmlNodePtr encode(Entity* e) {
    xmlNodePtr n = xmlNewNode(nullptr, BAD_CAST "Entity");
    xmlNewProp(n, BAD_CAST "meta", BAD_CAST e->meta.c_str());
    xmlNewProp(n, BAD_CAST "guid", BAD_CAST e->guid.c_str());
    if (e->binding) xmlNewProp(n, BAD_CAST "binding", BAD_CAST e->binding->guid.c_str());
    for (auto& [name, v] : e->values)
        for (auto& value : v) xmlNewProp(xmlNewTextChild(n, nullptr, BAD_CAST "Value", BAD_CAST value.c_str()), BAD_CAST "name", BAD_CAST name.c_str());
    for (auto& [f, held] : e->features)
        for (Entity* x : held) {
            xmlNodePtr c = e->owns(f, x) ? xmlAddChild(n, encode(x)) : xmlNewChild(n, nullptr, BAD_CAST "Ref", nullptr);
            xmlSetProp(c, BAD_CAST "feature", BAD_CAST f.c_str());
            if (!e->owns(f, x)) xmlNewProp(c, BAD_CAST "guid", BAD_CAST x->guid.c_str());
        }
    return n;
}

static std::string xml(Entity* e) {
    xmlDocPtr doc = xmlNewDoc(BAD_CAST "1.0");
    xmlDocSetRootElement(doc, encode(e));
    xmlChar* text;
    int size;
    xmlDocDumpFormatMemory(doc, &text, &size, 1);
    std::string s(reinterpret_cast<char*>(text), size);
    xmlFree(text);
    xmlFreeDoc(doc);
    return s;
}

J(jstring, ITtdEntityImpl, XMLEncode)(JNIEnv* env, jobject self) { return jstr(env, xml(me(env, self))); }

static std::string attribute(xmlNodePtr n, const char* name) {
    xmlChar* v = xmlGetProp(n, BAD_CAST name);
    std::string s = v ? reinterpret_cast<char*>(v) : "";
    xmlFree(v);
    return s;
}

// Reads XMLEncode's XML back: a GUID the model does not hold yet is kept, references resolve by GUID.
struct Decoder {
    Model* m;
    std::map<std::string, Entity*> read;  // by the GUID in the XML
    std::vector<std::pair<Entity*, std::string>> bindings;
    std::vector<std::tuple<Entity*, std::string, size_t, std::string>> refs;

    Entity* entity(xmlNodePtr n) {
        std::string meta = attribute(n, "meta"), guid = attribute(n, "guid");
        if (meta.empty()) throw Refused{"an Entity without meta"};
        Entity* e = make(m, meta, findByGuid(m, guid) ? "" : guid);
        read[guid] = e;
        if (xmlHasProp(n, BAD_CAST "binding")) bindings.push_back({e, attribute(n, "binding")});
        for (xmlNodePtr c = n->children; c; c = c->next) {
            if (c->type != XML_ELEMENT_NODE) continue;
            std::string tag = reinterpret_cast<const char*>(c->name), f = attribute(c, "feature");
            if (tag == "Value") {
                xmlChar* text = xmlNodeGetContent(c);
                e->values[attribute(c, "name")].push_back(reinterpret_cast<char*>(text));
                xmlFree(text);
            } else if (tag == "Entity") {
                insert(e, f, entity(c), -1);
            } else if (tag == "Ref") {
                refs.push_back({e, f, e->features[f].size(), attribute(c, "guid")});
                e->features[f].push_back(nullptr);
            } else {
                throw Refused{"unknown element " + tag};
            }
        }
        return e;
    }
    Entity* resolve(const std::string& guid) {
        auto it = read.find(guid);
        return it != read.end() ? it->second : findByGuid(m, guid);
    }
    std::vector<Entity*> decode(const std::string& data) {
        xmlDocPtr doc = xmlReadMemory(data.data(), data.size(), nullptr, nullptr, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
        xmlNodePtr root = doc ? xmlDocGetRootElement(doc) : nullptr;
        if (!root || xmlStrcmp(root->name, BAD_CAST "Entity")) {
            xmlFreeDoc(doc);
            throw Refused{"no entity in XML: " + data.substr(0, 80)};
        }
        Entity* top;
        try {
            top = entity(root);
        } catch (const Refused&) {
            xmlFreeDoc(doc);
            throw;
        }
        xmlFreeDoc(doc);
        for (auto& [e, guid] : bindings) e->binding = resolve(guid);
        for (auto& [e, f, i, guid] : refs) e->features[f][i] = resolve(guid);
        for (auto& [e, f, i, guid] : refs) {  // a reference that resolves to nothing is dropped
            auto& held = e->features[f];
            held.erase(std::remove(held.begin(), held.end(), nullptr), held.end());
        }
        return {top};
    }
};

J(jobject, ITtdModelImpl, XMLDecode)(JNIEnv* env, jobject self, jstring data) {
    return guard(env, [&] {
        Decoder d{modelOf(env, self)};
        return decoded(env, d.m, [&] { return d.decode(str(env, data)); });
    });
}

static std::string path(Entity* resource) { return resource->values["Path"].at(0); }

static void save(Entity* resource) {
    std::ofstream out(path(resource));
    if (!(out << xml(resource) << std::flush)) throw Refused{"cannot write " + path(resource)};
}

static Entity* resourceAt(Model* m, const std::string& p) {
    for (Entity* r : feature(m, "Resource"))
        if (m->owns("Resource", r) && path(r) == p) return r;
    return nullptr;
}

// Reads a model file, its resource's XML, as a new resource of m.
static Entity* loadResource(Model* m, const std::string& p) {
    std::ifstream in(p);
    std::stringstream data;
    if (!(in && data << in.rdbuf())) throw Refused{"cannot read " + p};
    Decoder d{m};
    std::vector<Entity*> top;
    try {
        top = undoing(m, [&] {
            auto read = d.decode(data.str());
            if (read[0]->meta != "Resource") throw Refused{"no resource in it"};
            return read;
        });
    } catch (const Refused& r) {
        throw Refused{"cannot read " + p + ": " + r.message};
    }
    top[0]->values["Path"] = {p};
    insert(m, "Resource", top[0], -1);
    return top[0];
}

J(void, ITtdResourceImpl, save)(JNIEnv* env, jobject self) {
    guard(env, [&] { save(me(env, self)); });
}

J(void, ITtdModelImpl, save)(JNIEnv* env, jobject self) {
    guard(env, [&] {
        for (Entity* r : feature(modelOf(env, self), "Resource")) save(r);
    });
}

J(jobject, ITtdModelImpl, createResource)(JNIEnv* env, jobject self, jstring p) {
    return guard(env, [&] {
        Model* m = modelOf(env, self);
        if (resourceAt(m, str(env, p))) throw Refused{"a resource exists at " + str(env, p)};
        Entity* r = make(m, "Resource");
        r->values["Path"] = {str(env, p)};
        insert(m, "Resource", r, -1);
        return wrap(env, r);
    });
}

J(jobject, ITtdModelImpl, loadFile)(JNIEnv* env, jobject self, jstring p, jboolean saveFirst) {
    return guard(env, [&] {
        Entity* r = resourceAt(modelOf(env, self), str(env, p));
        if (r && saveFirst) save(r);
        return wrap(env, r ? r : loadResource(modelOf(env, self), str(env, p)));
    });
}

J(jobject, ITtdModelAccessImpl, loadFile)(JNIEnv* env, jobject self, jstring url, jboolean addToLast) {
    return guard(env, [&] {
        ModelAccess* access = ptr<ModelAccess>(env, self);
        Model* m = addToLast && access->last ? access->last : newModel();
        loadResource(m, str(env, url));
        return wrap(env, access->last = m);
    });
}

Model* loadProject(const std::string& p, const std::function<void(const std::string&, const char*)>& report) {
    std::vector<std::string> files;
    if (!readPaths(p, files)) throw Refused{"cannot read project " + p};
    Model* m = newModel();
    for (auto& f : files) try {
            loadResource(m, f);
            report("loaded " + f, "MS_INFORMATION");
        } catch (const Refused& r) {
            report(r.message, "MS_ERROR");
        }
    return m;
}

J(jobject, ITtdModelAccessImpl, loadProject)(JNIEnv* env, jobject self, jstring url, jboolean getProject, jobject messages) {
    return guard(env, [&]() -> jobject {
        ModelAccess* access = ptr<ModelAccess>(env, self);
        std::string u = str(env, url);
        Model*& m = access->projects[u];
        if (!m || !getProject)
            m = loadProject(u, [&](const std::string& message, const char* severity) {
                if (!messages) return printLine(message);
                if (env->ExceptionCheck()) return;
                jclass c = env->FindClass("com/torlavex/tau/MessageSeverity");
                jobject s = env->GetStaticObjectField(c, env->GetStaticFieldID(c, severity, "Lcom/torlavex/tau/MessageSeverity;"));
                jmethodID addMessage = env->GetMethodID(env->FindClass("com/torlavex/tau/ITtdMessageList"), "addMessage",
                                                        "(Ljava/lang/String;Lcom/torlavex/tau/MessageSeverity;Lcom/torlavex/tau/ITtdEntity;)V");
                env->CallVoidMethod(messages, addMessage, jstr(env, message), s, nullptr);
            });
        return env->ExceptionCheck() ? nullptr : wrap(env, access->last = m);
    });
}

J(void, ITtdModelImpl, invokeAgent)(JNIEnv* env, jobject, jobject agent, jobject context, jobject args) {
    guard(env, [&] {
        Entity* a = ptr<Entity>(env, agent);
        if (!a || !a->values.count("Implementation")) throw Refused{"no agent Implementation to invoke"};
        auto it = a->values.find("Implementation");
        std::string name = it->second.at(0);
        std::replace(name.begin(), name.end(), '.', '/');
        jclass c = env->FindClass(name.c_str()), agentClass = env->FindClass("com/torlavex/tau/ITtdAgent");
        jmethodID init = c ? env->GetMethodID(c, "<init>", "()V") : nullptr;
        if (!init || !env->IsAssignableFrom(c, agentClass)) {
            env->ExceptionClear();
            throw Refused{"no ITtdAgent class " + it->second[0] + " with a no-argument constructor"};
        }
        jmethodID execute = env->GetMethodID(agentClass, "execute",
            "(Lcom/torlavex/tau/ITtdEntity;ZLcom/torlavex/tau/ITtdEntity;Lcom/torlavex/tau/IUnknown;Ljava/util/List;)V");
        jobject implementation = env->NewObject(c, init);
        if (implementation) env->CallVoidMethod(implementation, execute, agent, JNI_FALSE, context, nullptr, args);
    });
}

J(jint, ITtdExpressionImpl, evaluateConstantIntegralExpression)(JNIEnv* env, jobject self) {
    return guard(env, [&] {
        static Tcl_Interp* tcl = Tcl_CreateInterp();
        Entity* e = me(env, self);
        auto it = e->values.find("Text");
        if (it == e->values.end()) throw Refused{describe(e) + " has no Text"};
        Tcl_Obj *text = Tcl_NewStringObj(it->second.at(0).c_str(), -1), *result = nullptr;
        Tcl_IncrRefCount(text);
        long value = 0;
        int rc = Tcl_ExprObj(tcl, text, &result);
        if (rc == TCL_OK) {
            rc = Tcl_GetLongFromObj(nullptr, result, &value);
            Tcl_DecrRefCount(result);
        }
        Tcl_DecrRefCount(text);
        if (rc != TCL_OK) throw Refused{"not an integral expression: " + it->second[0]};
        return (jint)value;
    });
}

J(jobject, ITtdExpressionImpl, getType)(JNIEnv* env, jobject self) {
    auto& type = feature(me(env, self), "Type");
    return type.empty() ? nullptr : wrap(env, type[0]->binding ? type[0]->binding : type[0]);
}

J(jobject, ITtdExpressionImpl, getInstanceChildExpression)(JNIEnv* env, jobject self, jstring name) {
    return guard(env, [&] {
        Entity* e = me(env, self);
        std::string n = str(env, name);
        for (Entity* x : feature(e, n))
            if (e->owns(n, x) && x->kindOf("Expression")) return wrap(env, x);
        throw Refused{describe(e) + " has no expression in " + n};
    });
}

J(void, ITtdSymbolImpl, setSize)(JNIEnv* env, jobject self, jint w, jint h) {
    Entity* e = me(env, self);
    e->values["Width"] = {std::to_string(w)};
    e->values["Height"] = {std::to_string(h)};
}

J(void, ITtdSymbolImpl, setPosition)(JNIEnv* env, jobject self, jint x, jint y) {
    Entity* e = me(env, self);
    e->values["X"] = {std::to_string(x)};
    e->values["Y"] = {std::to_string(y)};
}

// The value as a number; unset: 0 when optional, else refused.
static long number(Entity* e, const char* name, bool required) {
    auto it = e->values.find(name);
    if (it != e->values.end() && !it->second.empty()) return std::atol(it->second[0].c_str());
    if (required) throw Refused{describe(e) + " has no " + name};
    return 0;
}

// A symbol's size, or for another element the extent from the origin of the symbols it owns.
static std::pair<long, long> extent(Entity* e) {
    if (e->kindOf("Symbol")) return {number(e, "Width", true), number(e, "Height", true)};
    long w = 0, h = 0;
    eachChild(e, [&](const std::string&, Entity* s) {
        if (!s->kindOf("Symbol")) return;
        w = std::max(w, number(s, "X", false) + number(s, "Width", true));
        h = std::max(h, number(s, "Y", false) + number(s, "Height", true));
    });
    return {w, h};
}

J(void, ITtdPresentationElementImpl, generateImage)(JNIEnv* env, jobject self, jobject kind, jstring file) {
    guard(env, [&] {
        static const char* formats[] = {"JPEG", "BMP", "GIF", "TIFF", "TGA", "DIB", "PCX"};
        auto [w, h] = extent(me(env, self));
        jint k = ordinal(env, kind);
        std::string size = std::to_string(w) + "x" + std::to_string(h), out = formats[k] + (":" + str(env, file));
        const char* argv[] = {"convert-im6.q16", "-size", size.c_str(), "xc:white", out.c_str(), nullptr};
        pid_t pid;
        int status = -1;
        if (posix_spawnp(&pid, argv[0], nullptr, nullptr, const_cast<char**>(argv), environ) == 0) waitpid(pid, &status, 0);
        if (status != 0) throw Refused{"cannot write image " + str(env, file)};
    });
}

// An EMF file of a header record and an end record, bounded by the symbol's size scaled down to
// fit the limits (0: none), or to the width limit when scaleToWidth.
static void writeEMF(Entity* e, const std::string& file, int widthLimit, int heightLimit, bool scaleToWidth) {
    if (!e->kindOf("Symbol")) throw Refused{describe(e) + " is no symbol"};
    auto [width, height] = extent(e);
    double scale = 1;
    if (scaleToWidth && widthLimit > 0) scale = (double)widthLimit / width;
    if (!scaleToWidth && widthLimit > 0) scale = std::min(scale, (double)widthLimit / width);
    if (!scaleToWidth && heightLimit > 0) scale = std::min(scale, (double)heightLimit / height);
    int32_t w = std::lround(width * scale), h = std::lround(height * scale);
    int32_t mmW = w * 254 / 720, mmH = h * 254 / 720;  // points to millimetres
    int32_t records[] = {1, 88, 0, 0, w, h, 0, 0, mmW * 100, mmH * 100, 0x464D4520, 0x10000, 108, 2, 1, 0, 0, 0,
                         w, h, mmW, mmH,                           // EMR_HEADER
                         14, 20, 0, 16, 20};                       // EMR_EOF
    std::ofstream out(file, std::ios::binary);
    if (!out.write(reinterpret_cast<const char*>(records), sizeof records)) throw Refused{"cannot write " + file};
}

J(void, ITtdPresentationElementImpl, generateEMF)(JNIEnv* env, jobject self, jstring file, jint widthLimit, jint heightLimit,
                                                  jboolean scaleToWidth, jboolean) {
    guard(env, [&] { writeEMF(me(env, self), str(env, file), widthLimit, heightLimit, scaleToWidth); });
}

J(void, ITtdPresentationElementImpl, generateEMFEx)(JNIEnv* env, jobject self, jstring file, jint widthLimit, jint heightLimit,
                                                    jboolean, jint) {
    guard(env, [&] { writeEMF(me(env, self), str(env, file), widthLimit, heightLimit, false); });
}
