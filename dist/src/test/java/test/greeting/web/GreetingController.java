/*
 * Serves /hello.htm by writing the injected Greeter's greeting for the fixed name "web" straight
 * into the response body.
 */
package test.greeting.web;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import test.greeting.Greeter;

/** The dist test's web module controller: answers with the service's greeting. */
@Controller
public class GreetingController {

    private final Greeter greeter;

    public GreetingController(Greeter greeter) {
        this.greeter = greeter;
    }

    @RequestMapping("/hello.htm")
    public void hello(HttpServletResponse response) throws IOException {
        // No view is chosen; with StandardGreeter the body reads Hello, web.
        response.getWriter().write(this.greeter.greet("web"));
    }
}
