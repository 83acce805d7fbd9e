/*
 * Singly linked list of ListNodes; appendList links another list's whole chain to the end without
 * copying nodes.
 */
package game.entity;

final class NodeList
{
    int count;
    ListNode head;
    ListNode tail;

    final void appendList(NodeList other) {
        // The nodes become shared: other keeps its head and tail, so appending to either list
        // later changes the other's chain too.
        ListNode node = other.head;
        if (node == null) {
            return;
        }
        if (this.head == null) {
            this.head = node;
        } else {
            this.tail.next = node;
        }
        this.tail = other.tail;
    }

    NodeList() {
    }
}
