package run.halo.app.extension;

/**
 * Stand-in for the host's type: an API group and version, written "group/version".
 */
public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        var index = apiVersion.lastIndexOf('/');
        return new GroupVersion(apiVersion.substring(0, index), apiVersion.substring(index + 1));
    }

    @Override
    public String toString() {
        return group + "/" + version;
    }
}
