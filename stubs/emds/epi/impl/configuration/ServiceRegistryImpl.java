// Stand-in for the platform's service configuration: creates each <service name="..." class="..."/> and registers it.
package emds.epi.impl.configuration;

import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceRegistryImpl {
    public void initialize(InputStream xml, boolean flag) throws Exception {
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            ServiceRegistry.register(service.getAttribute("name"), Class.forName(service.getAttribute("class")).getDeclaredConstructor().newInstance());
        }
    }
}
