/*
 * Parcelable carrier for a download's url, file name and path, so it can travel in Intents or
 * Bundles.
 */
package Model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class DownloadDataFile implements Parcelable {

    public String url;
    public String fileName;
    public String path;

    public DownloadDataFile(String url, String fileName, String path){
        this.url = url;
        this.fileName = fileName;
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // The write order url, fileName, path must match the read order in the Parcel constructor,
        // or the fields come back swapped.
        parcel.writeString(url);
        parcel.writeString(fileName);
        parcel.writeString(path);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DownloadDataFile> CREATOR = new Creator<DownloadDataFile>() {
        @Override
        public DownloadDataFile createFromParcel(Parcel parcel) {
            return new DownloadDataFile(parcel);
        }

        @Override
        public DownloadDataFile[] newArray(int i) {
            return new DownloadDataFile[i];
        }
    };

    protected DownloadDataFile(@NonNull Parcel parcel) {
        url = parcel.readString();
        fileName = parcel.readString();
        path = parcel.readString();
    }
}
