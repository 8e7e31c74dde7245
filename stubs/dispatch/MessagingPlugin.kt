// Stand-in for the messaging plugin; the app only names its type.
package dispatch

class MessagingPlugin
