/*
 * Greets by prefixing the name with "Hello, ", so "web" gives "Hello, web".
 */
package test.greeting.internal;

import test.greeting.Greeter;

public class StandardGreeter implements Greeter {

    public String greet(String name) {
        return "Hello, " + name;
    }
}
