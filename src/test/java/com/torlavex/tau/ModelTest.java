/*
 * Tests the core entity API on a fresh model: the access lifecycle, creating and owning entities,
 * indexed and whole values, cloning, moving, replacing and deleting, name binding and reverse
 * references, tagged values and stereotypes, and meta-visiting. Three static helpers are shared
 * with ModelFilesTest: newModel initializes access and creates a model, named creates a child
 * through a feature and sets its Name, and same compares wrapped objects by their native address
 * instead of Java identity.
 */
package com.torlavex.tau;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Model access, building, restructuring, references, tagged values, stereotypes and traversal. */
class ModelTest {

    static ITtdModel newModel() throws Throwable {
        // Access is initialized on every call, and tests call this repeatedly without finalizing
        // in between.
        TauModelAPI.intializeModelAccess();
        return TauModelAPI.getModelAccess().createModel();
    }

    static ITtdEntity named(ITtdEntity owner, String feature, String meta, String name) throws Throwable {
        // An empty meta lets the feature decide the kind, so named(pkg, "Class", "", "A")
        // describes itself as Class 'A'.
        ITtdEntity e = owner.create(feature, true, meta);
        e.setValue("Name", name, -1);
        return e;
    }

    static void same(Object expected, Object actual) {
        // A null actual maps to address 0 so it fails against any real expected object; expected
        // itself must be a non-null wrapper.
        assertEquals(((CppObjectWrapper) expected).address, actual == null ? 0 : ((CppObjectWrapper) actual).address);
    }

    @Test
    void modelAccessLivesFromInitializeToFinalize() throws Throwable {
        TauModelAPI.intializeModelAccess();
        ITtdModelAccess access = TauModelAPI.getModelAccess();
        ITtdModel model = access.createModel();
        // The model is itself an entity, of metaclass Model.
        assertEquals("Model", ((ITtdEntity) model).getMetaClassName());
        access.writeMessage("model access is up");
        TauModelAPI.finalizeModelAccess();
        assertNull(TauModelAPI.getModelAccess());
    }

    @Test
    void buildsAndQueriesEntities() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity pkg = model.New("Package");
        pkg.setValue("Name", "P", -1);
        ITtdEntity a = named(pkg, "Class", "", "A");
        assertEquals("Class 'A'", a.getDescriptiveName());
        // The container meta feature is the feature the entity sits under; a root package gives
        // "".
        assertEquals("Class", a.getContainerMetaFeature());
        same(pkg, a.getOwner());
        same(model, a.getModel());
        same(a, pkg.findByName("A"));
        assertNull(pkg.findByName("B"));
        // Reading Guid with -1 takes the whole value, which findByGuid accepts.
        same(a, model.findByGuid(a.getValue("Guid", -1)));
        assertEquals("", pkg.getContainerMetaFeature());
        assertThrows(APIError.class, () -> model.New(""));

        ITtdEntity b = model.New("Class");
        // Setting index 1 of the Class feature appends B after A and makes pkg its owner.
        pkg.setEntity("Class", b, 1);
        same(pkg, b.getOwner());
        // Index -1 returns the first element, here A.
        same(a, pkg.getEntity("Class", -1));
        same(b, pkg.getEntities("Class").get(1));
        // Past the two entries an index throws, while an absent feature gives null or an empty
        // list.
        assertThrows(APIError.class, () -> pkg.getEntity("Class", 2));
        assertNull(pkg.getEntity("Interface", -1));
        assertTrue(pkg.getEntities("Interface").isEmpty());
        ITtdEntity user = model.New("Dependency");
        user.setEntity("Supplier", b, 0);
        // Supplier is a plain reference, so B keeps pkg as owner.
        same(pkg, b.getOwner());
        pkg.setEntity("Class", model.New("Class"), 0);
        // Setting index 0 of the containment feature replaced A, leaving it with no owner.
        assertNull(a.getOwner());

        assertTrue(model.New("ClassSymbol") instanceof ITtdSymbol);
        assertTrue(model.New("ClassDiagram") instanceof ITtdPresentationElement);
        assertTrue(model.New("IntegerExpression") instanceof ITtdExpression);
        assertTrue(b.isKindOf("Class"));
        // isKindOf goes by metaclass: a ClassSymbol is not a Class.
        assertFalse(model.New("ClassSymbol").isKindOf("Class"));
    }

    @Test
    void valuesAreArraysIndexedOrWhole() throws Throwable {
        ITtdEntity e = newModel().New("Class");
        e.setValue("Modifiers", "public", 0);
        e.setValue("Modifiers", "final", 1);
        e.setValue("Modifiers", "static", 0);
        // Trace: [public], then [public, final], then index 0 overwritten to [static, final]; -1
        // reads all joined by commas.
        assertEquals("static,final", e.getValue("Modifiers", -1));
        assertEquals("final", e.getValue("Modifiers", 1));
        assertThrows(APIError.class, () -> e.getValue("Modifiers", 2));
        // Writing at index 1 of a one-element value appended, but index 3 of a two-element value
        // is out of range.
        assertThrows(APIError.class, () -> e.setValue("Modifiers", "x", 3));
        // Name was never set, so reading it throws rather than giving an empty string.
        assertThrows(APIError.class, () -> e.getValue("Name", -1));
        e.setValue("Modifiers", "abstract", -1);
        assertEquals("abstract", e.getValue("Modifiers", -1));
    }

    @Test
    void restructuresTheModel() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity pkg = model.New("Package");
        ITtdEntity a = named(pkg, "Class", "", "A"), b = named(pkg, "Class", "", "B");
        named(a, "Attribute", "", "x");
        a.create("Diagram", true, "ClassDiagram");
        ITtdEntity user = model.New("Dependency");
        user.setEntity("Supplier", a, 0);

        // This clone has no owner and a new Guid, copies the Attribute but drops the Diagram;
        // clone(false, false) keeps the Diagram.
        ITtdEntity copy = a.clone(false, true);
        assertNull(copy.getOwner());
        assertNotEquals(a.getValue("Guid", -1), copy.getValue("Guid", -1));
        assertEquals("x", copy.getEntity("Attribute", 0).getValue("Name", 0));
        assertTrue(copy.getEntities("Diagram").isEmpty());
        assertEquals(1, a.clone(false, false).getEntities("Diagram").size());

        a.move(b, "Nested", -1);
        same(b, a.getOwner());
        assertEquals("Nested", a.getContainerMetaFeature());
        // A now sits under B, so moving B under A would create a cycle and is rejected.
        assertThrows(APIError.class, () -> b.move(a, "", -1));

        ITtdEntity c = model.New("Class");
        // replace puts C in A's place under B, retargets the Dependency's Supplier to C and
        // detaches A.
        a.replace(c);
        same(b, c.getOwner());
        same(c, user.getEntity("Supplier", 0));
        assertNull(a.getOwner());

        ITtdEntity instance = c.createInstance();
        assertEquals("Instance", instance.getMetaClassName());
        same(c, instance.getEntity("Type", 0));
        // createInstance does not change C's owner.
        same(b, c.getOwner());

        c.unlinkFromOwner();
        assertNull(c.getOwner());
        // Unlinking detaches C but leaves it in the model, still found by Guid.
        same(c, model.findByGuid(c.getValue("Guid", 0)));

        user.setEntity("Supplier", b, 0);
        b.delete();
        assertNull(model.findByGuid(b.getValue("Guid", 0)));
        assertTrue(user.getEntities("Supplier").isEmpty());
        // Deleting B removes it from the Guid lookup, from references to it and from its owner.
        assertTrue(pkg.getEntities("Class").isEmpty());
    }

    @Test
    void bindsAndFollowsReferences() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity pkg = model.New("Package");
        ITtdEntity a = named(pkg, "Class", "", "A"), b = named(pkg, "Class", "", "B");
        ITtdEntity attr = named(b, "Attribute", "", "x");
        ITtdEntity type = named(attr, "Type", "Ident", "A");
        assertThrows(APIError.class, type::locate);
        // No Package named A exists, so binding with that metaclass fails, and before any bind
        // locate fails too.
        assertThrows(APIError.class, () -> type.bind("Package"));
        type.bind("Class");
        type.locate();
        same(a, attr.getReference("Type", 0));
        attr.create("Default", true, "Expression");
        // The Default child is an expression with no reference, so getReference throws.
        assertThrows(APIError.class, () -> attr.getReference("Default", 0));

        ITtdEntity user = model.New("Dependency");
        user.setEntity("Supplier", a, 0);
        same(a, user.getReference("Supplier", -1));
        List<ITtdEntity> referring = a.getReferingEntities("");
        // An empty feature name matches every feature: attr, reported for its Type child's binding
        // rather than the Ident itself, then the Dependency.
        assertEquals(2, referring.size());
        same(attr, referring.get(0));
        same(user, a.getReferingEntities("Supplier").get(0));
        assertTrue(a.getReferingEntities("Client").isEmpty());

        a.delete();
        // Once A is deleted the binding no longer locates.
        assertThrows(APIError.class, type::locate);
    }

    @Test
    void setsTaggedValuesAndAppliesStereotypes() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity root = model.New("Package");
        root.setValue("Name", "Root", -1);
        ITtdEntity stereotype = named(named(root, "Package", "", "Profile"), "Stereotype", "", "entity");
        ITtdEntity app = named(root, "Package", "", "App");
        ITtdEntity a = named(app, "Class", "", "A");

        a.setTaggedValue("author", "ann", true);
        // With true the tagged value is created; with false an existing one is only updated, so an
        // unset reviewer throws below.
        a.setTaggedValue("author", "bob", false);
        assertEquals("bob", a.getTaggedValue("author", false).getValue("Value", 0));
        assertThrows(APIError.class, () -> a.setTaggedValue("reviewer", "cy", false));
        app.setTaggedValue("team", "core", true);
        assertNull(a.getTaggedValue("team", false));
        // With false only A is searched; with true its owners are too, so App's team is found.
        assertEquals("core", a.getTaggedValue("team", true).getValue("Value", 0));

        // The instance's Name depends on the reference kind: the stereotype's Guid, "entity", the
        // full path from Root, or "Profile::entity", dropping the Root that A and the stereotype
        // share.
        assertEquals(stereotype.getValue("Guid", 0), a.applyStereotype(stereotype, TtdReferenceKind.TTD_RK_GUID, null).getValue("Name", 0));
        assertEquals("entity", a.applyStereotype(stereotype, TtdReferenceKind.TTD_RK_NO_QUALIFIER, null).getValue("Name", 0));
        assertEquals("Root::Profile::entity", a.applyStereotype(stereotype, TtdReferenceKind.TTD_RK_FULL_QUALIFIER, null).getValue("Name", 0));
        assertEquals("Profile::entity", a.applyStereotype(stereotype, TtdReferenceKind.TTD_RK_RELATIVE_QUALIFIER, null).getValue("Name", 0));
        // With Profile as the context the minimal qualifier is just "entity".
        ITtdEntity instance = a.applyStereotype(stereotype, TtdReferenceKind.TTD_RK_MINIMAL_QUALIFIER, stereotype.getOwner());
        assertEquals("entity", instance.getValue("Name", 0));
        assertEquals("StereotypeInstance", instance.getMetaClassName());
        same(stereotype, instance.getEntity("Stereotype", 0));
        assertThrows(APIError.class, () -> a.applyStereotype(null, TtdReferenceKind.TTD_RK_GUID, null));

        ITtdEntity attr = named(a, "Attribute", "", "x");
        assertTrue(a.hasAppliedStereotype("entity", true));
        assertFalse(a.hasAppliedStereotype("value", true));
        assertFalse(attr.hasAppliedStereotype("entity", true));
        // Attr has no stereotype of its own; with false the check also counts A's stereotypes,
        // with true it does not.
        assertTrue(attr.hasAppliedStereotype("entity", false));
    }

    @Test
    void metaVisitWalksOwnedAndReferencedEntities() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity pkg = model.New("Package");
        pkg.setValue("Name", "P", -1);
        ITtdEntity a = named(pkg, "Class", "", "A");
        named(a, "Attribute", "", "x");
        named(pkg, "Dependency", "", "D").setEntity("Supplier", a, 0);
        List<String> seen = new ArrayList<>();
        ITtdMetaVisitCallback skipA = new ITtdMetaVisitCallback() {
            public boolean onVisitedEntity(ITtdEntity e) {
                seen.add(e.getDescriptiveName());
                // Returning true only on the second visit, Class A, skips A's children, so
                // Attribute x never appears.
                return seen.size() == 2;
            }

            public void onAfterVisitedEntity(ITtdEntity e) {
                seen.add("/");
            }
        };
        pkg.metaVisit(skipA, true);
        // With true the walk keeps to owned entities: after each visit a "/" marks its end, and
        // D's Supplier link is not followed.
        assertEquals(List.of("Package 'P'", "Class 'A'", "/", "Dependency 'D'", "/", "/"), seen);
        seen.clear();
        pkg.metaVisit(skipA, false);
        // With false D's Supplier is followed, so A is reported again, but its Attribute is still
        // not walked.
        assertEquals(List.of("Package 'P'", "Class 'A'", "/", "Dependency 'D'", "Class 'A'", "/", "/", "/"), seen);
    }
}
