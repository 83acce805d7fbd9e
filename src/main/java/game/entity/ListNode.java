/*
 * Singly linked list node holding an entity with three int values.
 */
package game.entity;

final class ListNode
{
    ListNode next;
    Entity item;
    int index;
    int depth;
    int flags;
}
