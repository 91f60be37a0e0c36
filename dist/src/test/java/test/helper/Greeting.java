package test.helper;

/** The helper jar's class in the test WAR's WEB-INF/lib. */
public class Greeting {

    /**
     * Fixed text the servlet sends; reaching it needs the jar in WEB-INF/lib.
     */
    public static String text() {
        return "hello from the war";
    }
}
