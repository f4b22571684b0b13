package kotlinx.coroutines.flow.internal

import flow.FlowCollector
import flowops.UpstreamChannelFlowOperator

/**
 * Holds the operator; invoke casts it to UpstreamChannelFlowOperator and throws ClassCastException
 * for any other kind.
 */
internal class ChannelFlowOperatorCollectWithContextUndispatched2(
    private val flowOperator: ChannelFlowOperator<*, *>,
) {

    // Collects the operator's upstream flow straight into the given collector.
    suspend operator fun invoke(collector: FlowCollector<*>) {
        (flowOperator as UpstreamChannelFlowOperator<*>).upstream.collect(collector)
    }
}
