package com.teltario.story.storylist;

import android.content.Context;

import com.teltario.story.HostTestSupport;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;

import java.io.File;
import java.util.List;

/** Stories as the shelf stores them: HostTestSupport's story with info = its page count, as the app writes it. */
public final class ShelfStories {

    private ShelfStories() {
    }

    public static StoryModel add(Context context, String name, List<File> photos) {
        StoryModel story = HostTestSupport.addStory(context, name, photos);
        int pages = new StoryContentManager(context, story).getContent().size();
        return new StoryListManager(context).edit(story,
                new StoryModel(name, photos.get(0).getAbsolutePath(), String.valueOf(pages)));
    }
}
