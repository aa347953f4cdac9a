// Stand-in for the AWS SDK's IdentityChangedListener (the SDK talks only to AWS): the type that
// identity providers register; the stand-in sign-in service never changes an identity id.
package com.amazonaws.auth;

public interface IdentityChangedListener {
}
