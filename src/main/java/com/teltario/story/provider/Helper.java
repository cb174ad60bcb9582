/*
 * Converts a StoryModel to a byte array with Java serialization and back, for passing it as an
 * extra; writeObject throws if the model or anything it references is not Serializable.
 */
package com.teltario.story.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class Helper {

    public static byte[] storyModelToExtra(StoryListManager.StoryModel sm) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            ObjectOutputStream oos = new ObjectOutputStream(baos);  
            oos.writeObject(sm);  
            return baos.toByteArray();              
    }

    /**
     * readObject needs a compatible class definition on the reading side; a corrupt or mismatched
     * array throws instead of returning a model.
     */
    public static StoryListManager.StoryModel extraToStoryModel(byte[] byteArray) throws StreamCorruptedException,
                    IOException, ClassNotFoundException {
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
            ObjectInputStream ois = new ObjectInputStream(bais);  
            return (StoryListManager.StoryModel) ois.readObject();
    }

}
