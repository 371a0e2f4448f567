package app;

public class Node {

  /** The datum. */
  Object value = null;

  /** The next link in the chain. */
  Node next = null;

  /** Instantiation method. */
  static final Node create(Object arg1, Node arg2) {
    Node result = new Node();
    result.value = arg1;
    result.next = arg2;
    return result;
  }

  Node() {}

}
