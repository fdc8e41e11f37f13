/*
 * Data holder for one dependency. Lombok generates a getter for every field and setters only for
 * the two annotated fields, while systemPath has a hand-written setter.
 */
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A dependency of the application: its identity, where it lies, and the dependencies it brings. */
@Getter
public class DependencyInfo {
    /**
     * artifactId and sha1 are fixed at construction; Utils indexes by sha1 and by systemPath.
     */
    private final String artifactId;
    private final String sha1;
    private String systemPath;
    @Setter
    private String euaArtifactId;
    @Setter
    private String additionalSha1;
    /**
     * These collections have no setters, so they can be changed only through the objects their
     * getters return.
     */
    private final List<DependencyInfo> children = new ArrayList<>();
    private final Map<String, String> dependencyModulesToPaths = new HashMap<>();

    public DependencyInfo(String artifactId, String sha1, String systemPath) {
        this.artifactId = artifactId;
        this.sha1 = sha1;
        this.systemPath = systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }
}
