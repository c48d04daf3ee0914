/*
 * Mutable flag that printJob polls between steps to stop early.
 */
package app.print;

//可取消的任务
public class CancelFlag {
    public boolean canceled = false;
}
