/*
 * Lists the three roles a user can pick: Owner, Walker or Both.
 */
package com.dordator.americandogs.features.auth

enum class RoleChoice { Owner, Walker, Both }
