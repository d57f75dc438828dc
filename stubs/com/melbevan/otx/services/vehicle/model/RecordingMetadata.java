// Stand-in for the host's recording metadata: the JSON bean stored beside a recording (REC_META vehicle file).
package com.melbevan.otx.services.vehicle.model;

import java.util.Objects;

public class RecordingMetadata {

    private String recordingFileName;

    public RecordingMetadata() {
    }

    public RecordingMetadata(String recordingFileName) {
        this.recordingFileName = recordingFileName;
    }

    public String getRecordingFileName() {
        return recordingFileName;
    }

    public void setRecordingFileName(String recordingFileName) {
        this.recordingFileName = recordingFileName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecordingMetadata
                && Objects.equals(recordingFileName, ((RecordingMetadata) o).recordingFileName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(recordingFileName);
    }

    @Override
    public String toString() {
        return "RecordingMetadata{" + recordingFileName + "}";
    }
}
