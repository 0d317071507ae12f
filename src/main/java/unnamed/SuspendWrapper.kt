/*
 * Runs one of two small suspendable bodies as a hand-written coroutine state machine; kind picks
 * the body. Kind 0 reads the first value of a repository's storage flow and turns the stored entry
 * into a value, with DefaultValues.EMPTY when the entry is null. Kind 1 fetches from a source
 * holder and returns what it gives. invoke builds a fresh instance for each call, and label
 * records which step to resume after a suspension.
 */
package unnamed

class SuspendWrapper(val payload: Any?, completion: SuspendContinuation<*>, val kind: Int) : SuspendLambdaBase(2, completion), BinaryFunction
{
    var label: Int = 0

    override fun create(completion: SuspendContinuation<*>, obj: Any?): SuspendWrapper {
        when (kind)
        {
            // The copy keeps the same kind and payload, cast to the type that kind expects.
            0 -> return SuspendWrapper(payload as EntryRepository, completion, 0)
            else -> return SuspendWrapper(payload as SourceHolder, completion, 1)
        }
    }

    override fun invoke(scope: Any?, obj: Any?): Any? {
        return (create((obj as SuspendContinuation<*>), (scope as ScopeHandle)) as SuspendWrapper).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(obj: Any?): Any? {
        val suspended: Any = SuspendState.COROUTINE_SUSPENDED

        when (kind)
        {
            0 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwIfFailure(obj)
                        val flow: ValueFlow = (payload as EntryRepository).storage.reader.read()
                        // label is set to 1 before the suspending call, so a later resume goes to
                        // the branch that takes the delivered result.
                        label = 1
                        val result: Any? = FlowOps.firstValue(flow, this)
                        if (result == suspended) {
                            return suspended
                        }
                        return finish(result)
                    }

                    1 -> {
                        ResultChecks.throwIfFailure(obj)
                        return finish(obj)
                    }

                    else -> {
                        // A label other than 0 or 1 means the state machine was resumed in a state
                        // it never sets, so it raises an error.
                        FailureHelper.raiseState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            else -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwIfFailure(obj)
                        label = 1
                        val r: Any? = (payload as SourceHolder).source.fetch(this)
                        return if (r == suspended) suspended else r
                    }

                    1 -> {
                        ResultChecks.throwIfFailure(obj)
                    }

                    else -> {
                        FailureHelper.raiseState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }

                // In kind 1, the resumed value is returned unchanged once it is checked for
                // failure.
                return obj
            }
        }
    }

    private fun finish(res: Any?): Any? {
        val entry = res as StoredEntry?
        return if (entry != null) entry.toValue() else DefaultValues.EMPTY
    }
}
