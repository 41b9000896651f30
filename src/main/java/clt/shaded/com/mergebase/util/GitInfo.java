/*
 * Holds a repository's remotes as a name-to-URL map together with a branch and commit id, and
 * picks one remote URL that points at github.com. The full constructor turns a null branch into an
 * empty string, while setBranch stores whatever it is given.
 */
package clt.shaded.com.mergebase.util;

import java.util.Locale;
import java.util.Map;

public class GitInfo {
    private Map<String, String> remotes;
    private String branch;
    private String commitId;

    public GitInfo() {
    }

    public GitInfo(Map<String, String> remotes, String branch, String commitId) {
        this.remotes = remotes;
        this.branch = branch == null ? "" : branch;
        this.commitId = commitId;
    }

    public Map<String, String> getRemotes() {
        return remotes;
    }

    public void setRemotes(Map<String, String> remotes) {
        this.remotes = remotes;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    /**
     * Only the remotes decide emptiness, so a branch or commit id alone still counts as empty.
     */
    public boolean isEmpty() {
        return remotes == null || remotes.isEmpty();
    }

    /**
     * Prefers the "origin" entry if it mentions github.com, then the first such value in the map's
     * iteration order, and otherwise returns null. The match ignores case but returns the URL as
     * stored: an origin on another host plus an "up" entry on GitHub.com returns the "up" URL
     * unchanged.
     */
    public static String locateBestRepository(Map<String, String> repos) {
        String theRepo = null;
        if(repos!=null && !repos.isEmpty()) {
            String origin = repos.get("origin");
            if(origin!=null && origin.toLowerCase(Locale.ENGLISH).contains("github.com")) {
                theRepo = origin;
            } else {
                for (String repoUrl : repos.values()) {
                    String rLower = repoUrl.toLowerCase(Locale.ENGLISH);
                    if(rLower.contains("github.com")) {
                        theRepo = repoUrl;
                        break;
                    }
                }
            }
        }
        return theRepo;
    }
}
