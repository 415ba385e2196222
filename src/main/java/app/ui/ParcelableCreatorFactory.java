/*
 * Builds Parcelable creators for ParcelableJsonObject subclasses. Each object is made through the
 * class's no-argument constructor and filled from one JSON string read from the parcel, and arrays
 * are made by reflection for the given class.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

import su.zenlebex.client305_MVGroupTechnologics.model.ParcelableJsonObject;

public class ParcelableCreatorFactory
{
    public <T extends ParcelableJsonObject>
    Parcelable.Creator creatorFor(Class<T> clazz)
    {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source)
            {
                T object = null;
                try {
                    // If instantiation fails, the error is printed and null is returned in place
                    // of an object.
                    object = clazz.newInstance();
                        object.fromJsonString(source.readString());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }

                return object;
            }

            @Override
            public T[] newArray(int size)
            {
                return (T[]) Array.newInstance(clazz, size);
            }
        };
    }
}
