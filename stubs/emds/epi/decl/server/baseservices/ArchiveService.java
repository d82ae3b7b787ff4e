// Stand-in for the platform's archive service: frame handler classes are on the host's own class path.
package emds.epi.decl.server.baseservices;

public class ArchiveService {
    public ClassLoader getClassLoaderFromJar(String scenarioID, String jarName) {
        return ArchiveService.class.getClassLoader();
    }
}
