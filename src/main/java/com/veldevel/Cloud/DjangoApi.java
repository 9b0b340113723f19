/*
 * Contract for the backend calls. Users are created and logged in by a uuid, and the collection
 * and image calls take a token string of the kind updateUser reads from User.getToken.
 */
package com.veldevel.Cloud;

import com.veldevel.Cloud.DataModel.Collection;
import com.veldevel.Cloud.DataModel.Image;
import com.veldevel.Cloud.DataModel.User;

public interface DjangoApi {

    boolean createUser(String uuid);
    User login(String uuid);
    boolean updateUser(User user);

    Collection createCollection(String token, String caption, boolean createdByUser);
    Image createImage(String token);
    boolean updateImage(String token, Image image);
    boolean addImageToCollection(String token, Image image, Collection collection);
    Collection downloadCollection(String token, String uuid);
    Image downloadImage(String token, String uuid);
}
