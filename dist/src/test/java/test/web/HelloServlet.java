package test.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import test.helper.Greeting;

/** The test WAR's servlet, in its WEB-INF/classes: traces a line and answers with the helper jar's text. */
public class HelloServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        System.out.println("hello servlet ran");
        // print adds no line break, so the body is exactly the helper's text.
        response.getWriter().print(Greeting.text());
    }
}
