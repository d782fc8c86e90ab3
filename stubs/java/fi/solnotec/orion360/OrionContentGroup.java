// Stand-in for the 360° renderer SDK: a group of contents, played, paused and stopped together.
package fi.solnotec.orion360;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of contents, made by {@link OrionContext#createUnboundContentGroup}. Its playback requests
 * go to all its contents; its listeners hear the events of all their sources.
 */
public class OrionContentGroup extends OrionContentBase {

    protected static final String TAG = OrionContentGroup.class.getSimpleName();

    private final List<OrionContent> mContents = new ArrayList<OrionContent>();

    OrionContentGroup() {
    }

    /** Adds a content to the group. */
    public void addContent(OrionContent content) {
        mContents.add(content);
    }

    /** Returns the content at the index. */
    public OrionContent getContent(int index) {
        return mContents.get(index);
    }

    List<OrionContent> getContents() {
        return mContents;
    }

    @Override
    public List<String> getSourceURIs() {
        List<String> uris = new ArrayList<String>();
        for (OrionContent content : mContents) {
            uris.addAll(content.getSourceURIs());
        }
        return uris;
    }

    @Override
    public void play() {
        super.play();
        for (OrionContent content : mContents) content.play();
    }

    @Override
    public void pause() {
        super.pause();
        for (OrionContent content : mContents) content.pause();
    }

    @Override
    public void stop() {
        super.stop();
        for (OrionContent content : mContents) content.stop();
    }

    @Override
    public void seekTo(int positionMs) {
        // The seek is consumed by the contents, which OrionContext reads.
        for (OrionContent content : mContents) content.seekTo(positionMs);
    }

    @Override
    public void setLooping(boolean looping) {
        super.setLooping(looping);
        for (OrionContent content : mContents) content.setLooping(looping);
    }
}
