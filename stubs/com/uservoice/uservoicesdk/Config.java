// Stand-in for UserVoice's Config (com.uservoice.uservoicesdk), which is not served here: the
// support site and forum settings the app hands to UserVoice.init.
package com.uservoice.uservoicesdk;

public class Config {
    private final String site;
    private int forumId = -1;
    private boolean showForum = true;
    private boolean showPostIdea = true;

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }

    public int getForumId() {
        return forumId;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    /**
     * Stored but never read in this stub, while UserVoice uses it to show or hide the forum.
     */
    public void setShowForum(boolean showForum) {
        this.showForum = showForum;
    }

    public void setShowPostIdea(boolean showPostIdea) {
        this.showPostIdea = showPostIdea;
    }
}
