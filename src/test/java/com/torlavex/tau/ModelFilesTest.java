/*
 * Tests the model's file-facing features: unparsing and parsing text, XML encoding and decoding
 * with references inside and outside the copied subtree, resources saved and loaded in a temporary
 * directory, project and workspace files that list their members one per line, agents run by class
 * name, constant expression evaluation, and image and EMF export of diagram symbols. Each test
 * builds a fresh model through ModelTest.newModel and uses ModelTest's named and same helpers.
 * Failures are expected as APIError throughout.
 */
package com.torlavex.tau;

import static com.torlavex.tau.ModelTest.named;
import static com.torlavex.tau.ModelTest.newModel;
import static com.torlavex.tau.ModelTest.same;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Text and XML, resources and files, agents, expressions and diagram images. */
class ModelFilesTest {

    /**
     * JUnit injects a new temporary directory for each test, so file names such as m.xml can
     * repeat across tests without clashing.
     */
    @TempDir
    Path dir;

    @Test
    void unparsesAndParsesText() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity a = model.New("Class");
        // The name holds double quotes so the expected text shows them backslash-escaped inside
        // the quoted name.
        a.setValue("Name", "Say \"hi\"", -1);
        named(a, "Attribute", "", "x");
        a.create("Operation", true, "");
        String text = a.unparse();
        // The format is metaclass, quoted name, then a braced list of "Feature: Metaclass name;"
        // children, and an unnamed child such as the Operation carries no name.
        assertEquals("Class \"Say \\\"hi\\\"\" { Attribute: Attribute \"x\"; Operation: Operation; }", text);
        // A second statement on its own line yields a second top-level entity, returned in order
        // after the class.
        List<ITtdEntity> parsed = model.parse(text + "\nPackage \"P\";", "");
        assertEquals(2, parsed.size());
        assertEquals(text, parsed.get(0).unparse());
        // Parsed entities come back without an owner.
        assertNull(parsed.get(0).getOwner());
        assertEquals("Package 'P'", parsed.get(1).getDescriptiveName());
        // The child statement lacks the colon between feature and metaclass, and parse rejects it
        // with APIError.
        assertThrows(APIError.class, () -> model.parse("Class \"A\" { Attribute Attribute; }", ""));
    }

    @Test
    void encodesAndDecodesXmlWithReferences() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity outside = named(model.New("Package"), "Class", "", "Outside");
        ITtdEntity pkg = model.New("Package");
        // The characters in "B <&>" must survive XML escaping on the way out and back.
        ITtdEntity a = named(pkg, "Class", "", "A"), b = named(pkg, "Class", "", "B <&>");
        b.setEntity("Uses", a, 0);
        // Outside sits in another package, so this second Uses reference points out of the encoded
        // subtree.
        b.setEntity("Uses", outside, 1);
        named(b, "Type", "Ident", "A").bind("");
        String xml = pkg.XMLEncode();

        // Decoding into a different model keeps the original Guid, as the next line checks.
        ITtdEntity copy = newModel().XMLDecode(xml).get(0);
        assertEquals(pkg.getValue("Guid", 0), copy.getValue("Guid", 0));
        ITtdEntity copyB = copy.findByName("B <&>");
        same(copy.findByName("A"), copyB.getReference("Uses", 0));
        // Outside does not exist in the new model, so that reference is dropped and only the Uses
        // link to A remains.
        assertEquals(1, copyB.getEntities("Uses").size());
        // The bound Type reference resolves to the copy's A, not the A of the source model.
        same(copy.findByName("A"), copyB.getReference("Type", 0));

        // Decoding into the model that still holds the original gives the copy a new Guid, and the
        // Uses link at index 1 now finds the existing outside entity.
        ITtdEntity again = model.XMLDecode(xml).get(0);
        assertNotEquals(pkg.getValue("Guid", 0), again.getValue("Guid", 0));
        same(outside, again.findByName("B <&>").getReference("Uses", 1));
        assertThrows(APIError.class, () -> model.XMLDecode("<Entity meta='Class'>"));
    }

    @Test
    void savesAndLoadsResources() throws Throwable {
        String file = dir.resolve("m.xml").toString(), second = dir.resolve("n.xml").toString();
        ITtdModel model = newModel();
        ITtdResource resource = model.createResource(file);
        // A second resource for a path already in use is rejected.
        assertThrows(APIError.class, () -> model.createResource(file));
        ITtdEntity pkg = named((ITtdEntity) resource, "Package", "", "P");
        resource.save();
        assertTrue(Files.readString(Path.of(file)).contains("P"));
        named(pkg, "Class", "", "A");
        // With true, loading a file that this model already holds returns the existing resource,
        // so A, added after the save, is still there; model.save then writes both resources, which
        // is why A is present on reload.
        same(resource, model.loadFile(file, true));
        named((ITtdEntity) model.createResource(second), "Package", "", "Q");
        model.save();

        // Loading with false into a fresh model yields a Resource entity that owns the saved
        // package.
        ITtdEntity loaded = (ITtdEntity) newModel().loadFile(file, false);
        assertEquals("Resource", loaded.getMetaClassName());
        assertNotNull(loaded.findByName("P").findByName("A"));
        assertThrows(APIError.class, () -> model.loadFile(dir.resolve("missing.xml").toString(), false));

        ITtdModelAccess access = TauModelAPI.getModelAccess();
        // With true, the second file joins the model returned by the first call, which then holds
        // two Resource entities.
        ITtdModel first = access.loadFile(file, false);
        same(first, access.loadFile(second, true));
        assertEquals(2, ((ITtdEntity) first).getEntities("Resource").size());
    }

    @Test
    void loadsProjectsWithMessages() throws Throwable {
        ITtdModel model = newModel();
        String file = dir.resolve("m.xml").toString();
        model.createResource(file).save();
        // The project file lists resource files one per line, resolved against the project's
        // directory; missing.xml does not exist.
        Files.writeString(dir.resolve("p.ttp"), "m.xml\nmissing.xml\n");
        String project = dir.resolve("p.ttp").toString();
        List<String> log = new ArrayList<>();
        // Each message is logged as its severity followed by the text.
        ITtdMessageList messages = (message, severity, context) -> log.add(severity + " " + message);
        ITtdModelAccess access = TauModelAPI.getModelAccess();
        ITtdModel loaded = access.loadProject(project, false, messages);
        assertEquals(1, ((ITtdEntity) loaded).getEntities("Resource").size());
        // The missing resource is reported as an MS_ERROR message after an MS_INFORMATION one, and
        // does not make the load fail; only m.xml becomes a Resource.
        assertEquals(2, log.size());
        assertTrue(log.get(0).startsWith("MS_INFORMATION"));
        assertTrue(log.get(1).startsWith("MS_ERROR") && log.get(1).contains("missing.xml"), log.get(1));
        same(loaded, access.loadProject(project, true, messages));
        // A missing project file, unlike a missing resource, throws.
        assertThrows(APIError.class, () -> access.loadProject(dir.resolve("none.ttp").toString(), false, messages));

        Files.writeString(dir.resolve("w.ttw"), "p.ttp\n");
        ITtdStudioAccess app = TauAccess.getTauAccess().startNewTauApplication();
        // The workspace lists p.ttp, and the project is looked up by that file name without its
        // extension.
        ITtdProject p = app.openWorkspace(dir.resolve("w.ttw").toString()).getProject("p");
        ITtdEntity projectModel = (ITtdEntity) p.getModel();
        assertEquals(1, projectModel.getEntities("Resource").size());
        // Calling getModel again returns the same model rather than loading it a second time.
        same(projectModel, p.getModel());
    }

    /**
     * Run by invokeAgent from the class name in an Agent's Implementation value; the test never
     * holds the instance that runs, so the call is recorded in a static field.
     */
    public static class RecordingAgent implements ITtdAgent {
        static List<Object> call;

        public void execute(ITtdEntity agent, boolean recursive, ITtdEntity context, IUnknown callFrame, List<Object> args) {
            // List.of rejects null elements, so the call frame is recorded as a null check rather
            // than itself.
            call = List.of(agent.getDescriptiveName(), recursive, context.getDescriptiveName(), callFrame == null, args);
        }
    }

    @Test
    void invokesAgents() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity agent = model.New("Agent"), context = model.New("Class");
        agent.setValue("Name", "counter", -1);
        // Class.getName gives the binary name, with '$' separating the nested class from its outer
        // class.
        agent.setValue("Implementation", RecordingAgent.class.getName(), -1);
        model.invokeAgent(agent, context, List.of("a", 1));
        // invokeAgent passes false for recursive and a null call frame, and an unnamed Class is
        // described without a quoted name.
        assertEquals(List.of("Agent 'counter'", false, "Class", true, List.of("a", 1)), RecordingAgent.call);
        assertThrows(APIError.class, () -> model.invokeAgent(model.New("Agent"), context, List.of()));
        agent.setValue("Implementation", "java.lang.String", -1);
        // A class that does not implement ITtdAgent is rejected, as is an agent with no
        // Implementation above.
        assertThrows(APIError.class, () -> model.invokeAgent(agent, context, List.of()));
    }

    @Test
    void evaluatesExpressions() throws Throwable {
        ITtdModel model = newModel();
        ITtdEntity pkg = model.New("Package");
        ITtdEntity integer = named(pkg, "Class", "", "Int");
        ITtdEntity instance = pkg.create("Value", true, "InstanceExpression");
        named(instance, "Type", "Ident", "Int").bind("");
        // getType follows the Type child bound to Int.
        same(integer, ((ITtdExpression) instance).getType());
        assertNull(((ITtdExpression) model.New("IntegerExpression")).getType());

        instance.create("Size", true, "IntegerExpression").setValue("Text", "6 * 7", -1);
        ITtdExpression size = ((ITtdExpression) instance).getInstanceChildExpression("Size");
        // The Text value is the expression source: 6 * 7 evaluates to 42.
        assertEquals(42, size.evaluateConstantIntegralExpression());
        assertThrows(APIError.class, () -> ((ITtdExpression) instance).getInstanceChildExpression("Weight"));
        ((ITtdEntity) size).setValue("Text", "7 / 2.0", -1);
        // 7 / 2.0 gives 3.5, which is not integral, so evaluation throws.
        assertThrows(APIError.class, size::evaluateConstantIntegralExpression);
    }

    private static ByteBuffer read(Path file) throws Exception {
        // The header checks below read multi-byte fields as little-endian.
        return ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void generatesDiagramImages() throws Throwable {
        ITtdPresentationElement diagram = (ITtdPresentationElement) newModel().New("ClassDiagram");
        ITtdEntity entity = ((ITtdEntity) diagram).create("Symbol", true, "ClassSymbol");
        ITtdSymbol symbol = (ITtdSymbol) entity, other = (ITtdSymbol) ((ITtdEntity) diagram).create("Symbol", true, "NoteSymbol");
        symbol.setSize(40, 20);
        // The symbol covers x 10 to 50 and y 5 to 25; the note covers x 0 to 10 and y 30 to 40.
        symbol.setPosition(10, 5);
        other.setSize(10, 10);
        other.setPosition(0, 30);
        // The switch expression has no default, so it must cover every ImageKind constant and a
        // new kind will not compile until a check is added.
        for (ImageKind kind : ImageKind.values()) {
            Path file = dir.resolve(kind.name());
            ((ITtdPresentationElement) symbol).generateImage(kind, file.toString());
            ByteBuffer b = read(file);
            // Each case checks the format's signature and, where given, the symbol's 40 by 20 size
            // at the offsets the format keeps them; the symbol's position does not enter its
            // image.
            boolean ok = switch (kind) {
                case IK_JPEG -> b.getShort(0) == (short) 0xD8FF;
                case IK_BMP -> b.getShort(0) == 0x4D42 && b.getInt(18) == 40 && b.getInt(22) == 20;
                case IK_GIF -> b.getInt(0) == 0x38464947 && b.getShort(6) == 40;
                case IK_TIFF -> b.getInt(0) == 0x002A4949;
                case IK_TARGA -> b.getShort(12) == 40 && b.getShort(14) == 20;
                case IK_DIB -> b.getInt(0) == 40 && b.getInt(4) == 40;
                case IK_PCX -> b.get(0) == 10;
            };
            assertTrue(ok, kind.name());
        }
        diagram.generateImage(ImageKind.IK_BMP, dir.resolve("diagram.bmp").toString());
        ByteBuffer bmp = read(dir.resolve("diagram.bmp"));
        // The diagram image runs from the origin to the farthest edges: width max(10+40, 0+10) =
        // 50, height max(5+20, 30+10) = 40.
        assertEquals(List.of(50, 40), List.of(bmp.getInt(18), bmp.getInt(22)));

        Path emf = dir.resolve("symbol.emf");
        ((ITtdPresentationElement) symbol).generateEMF(emf.toString(), 20, 0, false, true);
        ByteBuffer b = read(emf);
        assertEquals(108, b.capacity());
        assertEquals(0x464D4520, b.getInt(40));
        // The ints at offsets 16 and 20 follow the requested size while keeping the symbol's 2:1
        // proportion: 20 and 0 give 20 by 10.
        assertEquals(List.of(20, 10), List.of(b.getInt(16), b.getInt(20)));
        ((ITtdPresentationElement) symbol).generateEMF(emf.toString(), 80, 10, true, true);
        b = read(emf);
        // Here 80 with true gives 80 by 40, so the proportion wins over the given 10.
        assertEquals(List.of(80, 40), List.of(b.getInt(16), b.getInt(20)));
        ((ITtdPresentationElement) symbol).generateEMFEx(emf.toString(), 0, 5, true, 0xffffff);
        b = read(emf);
        // A width of 0 with height 5 gives 10 by 5.
        assertEquals(List.of(10, 5), List.of(b.getInt(16), b.getInt(20)));
        assertThrows(APIError.class, () -> diagram.generateEMFEx(emf.toString(), 0, 0, true, 0));
    }
}
