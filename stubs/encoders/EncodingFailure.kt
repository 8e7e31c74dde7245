// Stand-in for the encoders library's error for a value that can't be encoded.
package encoders

class EncodingFailure(message: String) : RuntimeException(message)
