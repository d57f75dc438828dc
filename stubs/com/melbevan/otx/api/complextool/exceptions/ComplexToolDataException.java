// Stand-in for the host platform's failure to read a module's data (MDX or MDL) for a complex tool.
package com.melbevan.otx.api.complextool.exceptions;

public class ComplexToolDataException extends ComplexToolException {

    private static final long serialVersionUID = 1L;

    /** The data source that could not be read. */
    public enum DataType {
        MDX,
        MDL
    }

    private final DataType dataType;

    public ComplexToolDataException(String message, Exception cause, DataType dataType) {
        super(message, cause);
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
