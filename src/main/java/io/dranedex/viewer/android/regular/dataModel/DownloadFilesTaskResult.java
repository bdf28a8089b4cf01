/*
 * Carries the failed and successful file counts of a download run, plus a status value, and lets
 * Android pass them between components as a Parcelable. writeToParcel and the Parcel constructor
 * must stay in step, and CREATOR rebuilds objects through that constructor.
 */
package io.dranedex.viewer.android.regular.dataModel;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadFilesTaskResult implements Parcelable
{
    Integer failedFilesCount;

    Integer successfullFilesCount;

    Status status;

    /**
     * Possible outcomes of a download run, reported through getStatus.
     */
    public enum Status
    {
        Cancelled,
        InsufficientSpace,
        Completed
    }

    DownloadFilesTaskResult(Integer failedFilesCount, Integer successfullFilesCount )
    {
        this.failedFilesCount = failedFilesCount;
        this.successfullFilesCount = successfullFilesCount;
    }

    public Integer getFailedFilesCount()
    {
        return failedFilesCount;
    }

    public Status getStatus()
    {
        return status;
    }

    public Integer getSuccessfullFilesCount()
    {
        return successfullFilesCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // writeInt unboxes each Integer, so both counts must be non-null when parceling.
        dest.writeInt(failedFilesCount);
        dest.writeInt(successfullFilesCount);
    }

    public DownloadFilesTaskResult(Parcel parcel)
    {
        // Reads the counts in the same order writeToParcel wrote them, failed first; swapping
        // either side would exchange the two values.
        failedFilesCount = parcel.readInt();
        successfullFilesCount = parcel.readInt();
    }

    public static final Creator<DownloadFilesTaskResult> CREATOR
     = new Creator<DownloadFilesTaskResult>() {
        @Override
        public DownloadFilesTaskResult createFromParcel(Parcel in) {
            return new DownloadFilesTaskResult(in);
        }

        @Override
        public DownloadFilesTaskResult[] newArray(int size) {
            return new DownloadFilesTaskResult[size];
        }
     };
}
