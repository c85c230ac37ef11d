/*
 * Static helpers that set every element of a boolean or int array, or a run of an int array, to
 * one value.
 */
package util;

public class ArrayUtil {
  public static final void fill(boolean array[], boolean value) {
    for (int i = 0; i < array.length; i++)
      array[i] = value;
  }

  public static final void fill(int array[], int value) {
    for (int i = 0; i < array.length; i++)
      array[i] = value;
  }

  public static final void fillRange(int array[], int value, int offset, int length) {
    for (int i = 0; i < length; i++)
      array[i + offset] = value;
  }
}
