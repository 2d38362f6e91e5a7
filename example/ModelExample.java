// The library's example: starts model access through TauModelAPI, builds a small model and prints
// what it reads back from it. Run it as README.md says.
import com.torlavex.tau.ITtdEntity;
import com.torlavex.tau.ITtdModel;
import com.torlavex.tau.TauModelAPI;

public class ModelExample {

    public static void main(String[] args) throws Throwable {
        // Access must be initialized before getModelAccess returns a usable object.
        TauModelAPI.intializeModelAccess();
        ITtdModel model = TauModelAPI.getModelAccess().createModel();
        ITtdEntity library = model.New("Package");
        // Index -1 sets the whole value rather than one element.
        library.setValue("Name", "Library", -1);
        // An empty metaclass lets the Class feature pick the kind, so Book is a Class.
        ITtdEntity book = library.create("Class", true, "");
        book.setValue("Name", "Book", -1);
        book.create("Attribute", true, "").setValue("Name", "title", -1);
        book.create("Attribute", true, "").setValue("Name", "isbn", -1);
        book.setTaggedValue("author", "Ann", true);
        library.create("Class", true, "").setValue("Name", "Shelf", -1);

        for (ITtdEntity c : library.getEntities("Class")) {
            // Prints lines such as "Class 'Book' in Package 'Library'", each followed by its
            // indented attributes.
            System.out.println(c.getDescriptiveName() + " in " + c.getOwner().getDescriptiveName());
            for (ITtdEntity attribute : c.getEntities("Attribute"))
                System.out.println("  " + attribute.getDescriptiveName());
        }
        // With false only Book itself is searched, not its owners; the tagged value entity keeps
        // its text in Value.
        ITtdEntity author = library.findByName("Book").getTaggedValue("author", false);
        System.out.println("Book's author: " + author.getValue("Value", 0));
        // After this getModelAccess returns null.
        TauModelAPI.finalizeModelAccess();
    }
}
