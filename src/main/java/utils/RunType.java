/*
 * Two run modes, each holding a display label.
 */
package utils;

public enum RunType {

    SERVICE("Service"),
    PROCESS("Process");

    private String runType;

    private RunType(String runType){
        this.runType = runType;
    }
}
