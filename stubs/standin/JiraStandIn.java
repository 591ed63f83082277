// Stand-in for Jira: loads the plug-in as Jira does and serves it on Jetty under /jira.
package standin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.*;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.*;

public class JiraStandIn {
  public static final String GADGET_PAGE = "<html><body><h1>Gadget</h1></body></html>";

  public static void main(String[] args) throws Exception {
    start(new File(args[0]), Integer.parseInt(args[1])).join();
  }

  public static AnnotationConfigApplicationContext context(File home) throws IOException {
    var crowd = new File(home, "crowd-directories.json");
    var directories = crowd.exists() ? new ObjectMapper().readValue(crowd, Directory[].class) : new Directory[0];
    var context = new AnnotationConfigApplicationContext();
    context.registerBean(ApplicationProperties.class, () -> new ApplicationProperties(home));
    context.registerBean(DirectoryManager.class, () -> new DirectoryManager(List.of(directories)));
    context.registerBean(SchedulerService.class);
    context.registerBean(TemplateRenderer.class);
    context.registerBean(PluginLicenseManager.class);
    context.scan("org.obredor.atlaskerb");
    context.refresh();
    return context;
  }

  public static Server start(File home, int port) throws Exception {
    var context = context(home);
    context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
    var handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath("/jira");
    var patterns = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(JiraStandIn.class.getResourceAsStream("/atlassian-plugin.xml")).getElementsByTagName("url-pattern");
    for (int i = 0; i < patterns.getLength(); i++) {
      var pattern = patterns.item(i).getTextContent().trim();
      var module = context.getAutowireCapableBeanFactory()
          .createBean(Class.forName(((Element) patterns.item(i).getParentNode()).getAttribute("class")));
      if (module instanceof Filter) {
        // Filters go in file order for REQUEST dispatch only, ignoring the location, weight and
        // dispatcher elements that Jira honours.
        handler.addFilter(new FilterHolder((Filter) module), pattern, EnumSet.of(DispatcherType.REQUEST));
      } else {
        handler.addServlet(new ServletHolder((Servlet) module), "/plugins/servlet" + pattern);
      }
    }
    handler.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Answers with a fixed page, where Jira renders the gadget.
        resp.getWriter().write(GADGET_PAGE);
      }
    }), "/plugins/servlet/gadgets/ifr");
    var server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(handler);
    server.start();
    return server;
  }
}
