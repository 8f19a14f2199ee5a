/*
 * Holds fixed composable lambdas, each created once when the object initializes and then reused on
 * every access. Each lambda only forwards, either to the invoke of a named object or to a
 * composable function taking no arguments. They are grouped by receiver: plain lambdas, lambdas
 * run inside a LazyItemScope for list items, and lambdas run inside a RowScope.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$HealthScreenKt` {
  internal val lambda_1: @Composable () -> Unit = { HealthScreenLambda1.invoke() }

  internal val lambda_2: @Composable () -> Unit = { HealthScreenLambda2.invoke() }

  internal val lambda_3: @Composable () -> Unit = { HealthScreenLambda3.invoke() }

  internal val lambda_4: @Composable () -> Unit = { HealthScreenLambda4.invoke() }

  /**
   * The with block makes the named object the receiver for invoke, while the enclosing
   * LazyItemScope stays in scope for that call.
   */
  internal val lambda_5: @Composable LazyItemScope.() -> Unit = { with(HealthScreenLambda5) { invoke() } }

  internal val lambda_6: @Composable LazyItemScope.() -> Unit = { with(HealthScreenLambda6) { invoke() } }

  internal val lambda_7: @Composable LazyItemScope.() -> Unit = { with(HealthScreenLambda7) { invoke() } }

  internal val lambda_8: @Composable LazyItemScope.() -> Unit = { with(HealthScreenLambda8) { invoke() } }

  internal val lambda_9: @Composable LazyItemScope.() -> Unit = { with(HealthScreenLambda9) { invoke() } }

  internal val lambda_10: @Composable LazyItemScope.() -> Unit = { with(HealthScreenLambda10) { invoke() } }

  internal val lambda_11: @Composable LazyItemScope.() -> Unit = { NoLabPanelsNote() }

  internal val lambda_12: @Composable LazyItemScope.() -> Unit = { LabDisclaimerNote() }

  internal val lambda_13: @Composable LazyItemScope.() -> Unit = { RecordsTitle() }

  internal val lambda_14: @Composable LazyItemScope.() -> Unit = { MaterialsTitle() }

  internal val lambda_15: @Composable LazyItemScope.() -> Unit = { ProvidersTitle() }

  internal val lambda_16: @Composable LazyItemScope.() -> Unit = { BottomSpace() }

  /**
   * These two lambdas take a RowScope receiver, so they can be run only from code that supplies a
   * row scope.
   */
  internal val lambda_17: @Composable RowScope.() -> Unit = { CloseLabel() }

  internal val lambda_18: @Composable RowScope.() -> Unit = { with(HealthScreenLambda18) { invoke() } }

  internal val lambda_19: @Composable () -> Unit = { HealthScreenLambda19.invoke() }
}
