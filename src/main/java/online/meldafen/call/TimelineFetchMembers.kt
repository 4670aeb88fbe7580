/*
 * Fetches room members on the subscribed timeline, returning true if nothing throws.
 */
package online.meldafen.call

internal class TimelineFetchMembers(private val sub: TimelineSubscriptionState) {
  suspend operator fun invoke(): Boolean {
    sub.timeline.fetchMembers()
    return true
  }
}
